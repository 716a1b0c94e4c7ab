/*
 * Converts between a packed colour with red in the low byte, green next and blue in the third
 * byte, and Android colour ints; alpha is not carried.
 */
package com.BriteTor.Ta.Converters;

import android.graphics.Color;

public class ConvertColorRef
{
    public static int ToAndroidColor(long nColorRef)
    {
        final int r = (int) (nColorRef & 0xFF);
        final int g = (int) ((nColorRef >> 8) & 0xFF);
        final int b = (int) ((nColorRef >> 16) & 0xFF);

        // Color.rgb yields an opaque colour, e.g. 0x0000FF becomes pure red.
        return Color.rgb(r, g, b);
    }

    public static int FromAndroidColor(int nColor)
    {
        final int return_code = (Color.red(nColor) & 0xFF) +
                  ((Color.green(nColor) & 0xFF) << 8) +
                  ((Color.blue(nColor) & 0xFF) << 16);

        return return_code;
    }
}
