/*
 * Holds a date and time as eight short fields, filled from the current clock or turned back into a
 * Date.
 */
package com.BriteTor.Ta;

import java.util.Calendar;
import java.util.Date;

public class SYSTEMTIME {
    /**
     * Sixteen matches eight short fields at two bytes each.
     */
    public final int LENGTH = 16;

    public short wYear = 0;
    public short wMonth = 0;
    public short wDayOfWeek = 0;
    public short wDay = 0;
    public short wHour = 0;
    public short wMinute = 0;
    public short wSecond = 0;
    public short wMilliseconds = 0;

    public static SYSTEMTIME getCurrentSystemTime() {
        SYSTEMTIME systemtime = new SYSTEMTIME();

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());

        systemtime.wYear = (short)cal.get(Calendar.YEAR);
        // Calendar months start at 0, so January is stored as 0, and toDate passes the value back
        // unchanged.
        systemtime.wMonth = (short)cal.get(Calendar.MONTH);
        systemtime.wDay = (short)cal.get(Calendar.DAY_OF_MONTH);
        systemtime.wDayOfWeek = (short)cal.get(Calendar.DAY_OF_WEEK);
        systemtime.wHour = (short)cal.get(Calendar.HOUR_OF_DAY);
        systemtime.wMinute = (short)cal.get(Calendar.MINUTE);
        systemtime.wSecond = (short)cal.get(Calendar.SECOND);
        systemtime.wMilliseconds = (short)cal.get(Calendar.MILLISECOND);

        return systemtime;
    }

    public Date toDate() {
        Calendar cal = Calendar.getInstance();
        // Day of week and wMilliseconds are not used here; the milliseconds come from the current
        // time.
        cal.set(wYear, wMonth, wDay, wHour, wMinute, wSecond);
        return cal.getTime();
    }
}
