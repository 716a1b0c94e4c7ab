/*
 * A clickable calendar cell for one day. It shows the date as "M.d" in a header, up to five slots
 * with session time ranges, and a footer when more than five sessions fall on that day. The
 * constructor reads week, day and date from XML attributes and colours the background by whether
 * the day has passed. loadMeetings parses sessions from JSON, keeps those starting on this cell's
 * day and links them to slots in order. updateMeetings then fills each linked slot with its time
 * range and a tint for not started, on air or closed. A click selects the cell once, and
 * setSelected notifies the listener on the change to selected.
 */
package com.BriteTor.Ta.UiComponents;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.BriteTor.Ta.R;
import com.BriteTor.Ta.Utils.DisplayUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CalendarDateSelector extends FrameLayout implements View.OnClickListener {

    public static final class Session {

        public Date startTime;
        public Date endTime;
        public String sessionID;
        public String sessionExtID;
        public String secreteKey;
        public String ownerID;
        public String ownerName;
        public String subject;
        public String isPublic;

        /**
         * Set by loadMeetings to the next free slot. It is null for the sixth and later sessions,
         * because getItem returns null past the fifth slot, so updateMeetings skips those
         * sessions.
         */
        public AppCompatTextView linkedView;

    }


    public interface OnSelectedListener {
        void onSelected(final CalendarDateSelector v);
    }



    /**
     * Holds only the sessions whose start falls on this cell's day, in JSON order. loadMeetings
     * clears and refills it.
     */
    private final List<Session> sessions;
    /**
     * dateFormat writes fixed-width yyyyMMdd text, so comparing two such strings gives calendar
     * order and lets the code compare days without time of day.
     */
    private final DateFormat dateFormat, displayFormat, sessionTimeReader;
    private final AppCompatTextView header;
    private final AppCompatImageView footer;
    private final AppCompatTextView[] items = new AppCompatTextView[5];
    private final int week, day;
    private final int
            colorPassed,
            colorNormal,
            colorToday;
    /**
     * The selection flag lives in this field. The isSelected and setSelected overrides read and
     * write it.
     */
    private boolean isSelected;
    private Date date;
    private OnSelectedListener onSelectedListener = null;

    private final ColorStateList
            colorNotStarted,
            colorOnAir,
            colorClosed;


    public CalendarDateSelector(Context context) {
        this(context, null);
    }

    public CalendarDateSelector(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CalendarDateSelector(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public CalendarDateSelector(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        this.onSelectedListener = null;

        this.dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        this.displayFormat = new SimpleDateFormat("M.d", Locale.getDefault());
        this.sessionTimeReader = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        this.isSelected = false;
        this.sessions = new ArrayList<>();

        View.inflate(context, R.layout.component_calendar_date_selector, this);

        this.colorPassed = context.getColor(R.color.colorAchromatic1);
        this.colorNormal = context.getColor(R.color.colorAchromatic0);
        this.colorToday = context.getColor(R.color.colorMeetingToday);

        this.colorNotStarted = ColorStateList.valueOf(context.getColor(R.color.colorMeetingNotYet));
        this.colorOnAir = ColorStateList.valueOf(context.getColor(R.color.colorMeetingOn));
        this.colorClosed = ColorStateList.valueOf(context.getColor(R.color.colorMeetingClosed));

        this.header = DisplayUtils.findViewById(this, R.id.header);
        this.footer = DisplayUtils.findViewById(this, R.id.footer);
        this.items[0] = DisplayUtils.findViewById(this, R.id.item1);
        this.items[1] = DisplayUtils.findViewById(this, R.id.item2);
        this.items[2] = DisplayUtils.findViewById(this, R.id.item3);
        this.items[3] = DisplayUtils.findViewById(this, R.id.item4);
        this.items[4] = DisplayUtils.findViewById(this, R.id.item5);

        super.setClickable(true);
        super.setOnClickListener(this);

        // Defaults to week 0, day 0 and the current date and time when attributes are absent.
        int _week = 0, _day = 0;
        Date _date = new Date();

        if (null != attrs) {
            TypedArray ta = null;
            // Attributes are read in the order week, day, date. If the date string fails to parse,
            // the exception is logged, week and day keep the values already read, and _date keeps
            // the current time.
            try {
                ta = context.obtainStyledAttributes(attrs, R.styleable.CalendarDateSelector);
                if (ta.hasValue(3)) {
                    ta.getType(0);
                    _week = ta.getInteger(3, 0);
                }

                if (ta.hasValue(1)) {
                    _day = ta.getInteger(1, 0);
                }

                if (ta.hasValue(0)) {
                    _date = this.dateFormat.parse(ta.getString(0));
                }
            }
            catch (Exception e) {
                Log.e("CalendarDateSelector", "exception in loading attributeSet", e);
            }
            finally {
                if (null != ta) {
                    ta.recycle();
                }
            }
        }

        this.week = _week;
        this.day = _day;
        // Falls back to the current time if _date is null.
        this.date = (null != _date) ? _date : new Date(System.currentTimeMillis());

        final String today = this.dateFormat.format(new Date()),
                dayStr = this.dateFormat.format(this.date),
                str = this.displayFormat.format(this.date);

        // A positive compare means today's yyyyMMdd string sorts after this cell's, so the day has
        // passed. Unlike updateMeetings, the constructor never applies colorToday.
        this.setBackgroundColor((today.compareToIgnoreCase(dayStr) > 0) ? colorPassed : colorNormal);
        if (this.header != null) {
            this.header.setText(str);
            // When the day attribute is 0 or absent, the header text is tinted with colorOnAir.
            if (this.day == 0) {
                this.header.setTextColor(this.colorOnAir);
            }
        }
    }


    /**
     * Equality and hash use only the Date, to the millisecond. Two cells on the same day with
     * different times of day are not equal, and setDate changes the hash of a cell already stored
     * in a hash-based collection.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        CalendarDateSelector that = (CalendarDateSelector) o;
        return Objects.equals(this.date, that.date);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.date);
    }


    /**
     * Returns null for indexes outside the five slots, so loadMeetings can link more sessions than
     * there are slots.
     */
    private AppCompatTextView getItem(int nIndex) {
        if (nIndex >= 0 && nIndex < this.items.length) {
            return this.items[nIndex];
        }
        return null;
    }

    /**
     * INVISIBLE keeps each slot's layout space, so the cell's size does not change when it is
     * emptied.
     */
    private void hideAllItems() {
        for (final AppCompatTextView i : this.items) {
            i.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Only clicks on the cell itself select it, and only when it is not yet selected. Clearing the
     * selection needs an explicit setSelected(false).
     */
    @Override
    public void onClick(View v) {
        if (v == this && this.isSelected == false){
            this.setSelected(true);
        }
    }

    /**
     * When already selected, the click plays no sound and does not reach onClick, but returns true
     * so it still counts as handled.
     */
    @Override public boolean performClick() {
        if (this.isSelected == false) {
            this.playSoundEffect(SoundEffectConstants.CLICK);
            return super.performClick();
        }
        return true;
    }



    public OnSelectedListener getOnSelectedListener() {
        return onSelectedListener;
    }

    public void setOnSelectedListener(OnSelectedListener onSelectedListener) {
        this.onSelectedListener = onSelectedListener;
    }


    public int getWeek() {
        return this.week;
    }

    public int getDay() {
        return this.day;
    }

    public Date getDate() {
        return this.date;
    }

    public void setDate(final Date date) {
        this.date = date;
    }

    @Override
    public boolean isSelected() {
        return this.isSelected;
    }

    public List<Session> getSessions() {
        return this.sessions;
    }

    /**
     * The listener fires only on a change from unselected to selected. Calling setSelected(true)
     * again or setSelected(false) does not notify.
     */
    @Override
    public void setSelected(boolean selected) {
        if (this.isSelected != selected) {
            this.isSelected = selected;

            if (selected && (this.onSelectedListener != null)) {
                this.onSelectedListener.onSelected(this);
            }
        }
    }


    public void updateMeetings() {
        final String today = this.dateFormat.format(new Date()),
                dayStr = this.dateFormat.format(this.date),
                str = this.displayFormat.format(this.date);

        // Three cases: before today gives colorPassed, the same day gives colorToday, and after
        // today gives colorNormal.
        final int background = (today.compareToIgnoreCase(dayStr) == 0) ? colorToday : colorNormal;
        this.setBackgroundColor(today.compareToIgnoreCase(dayStr) > 0 ? colorPassed : background);
        if (this.header != null) {
            // Header and slot changes are posted to each view's message queue, not applied at
            // once.
            this.header.post(() -> {
                this.header.setText(str);
            });
        }

        for (final Session s : this.sessions) {
            if (s.linkedView != null) {
                // Status is fixed when this method runs, not when the posted code runs. Example: a
                // session from 10:00 to 11:00 checked at 10:30 is after its start and not after
                // its end, so it is on air. At exactly 10:00, after() is false, so it counts as
                // not started.
                final Date now = new Date();
                final boolean notStartedYet = now.after(s.startTime) == false,
                        isOn = ! notStartedYet && (now.after(s.endTime) == false);
                final DateFormat fmt = new SimpleDateFormat("HH:mm", Locale.getDefault());

                s.linkedView.post(() -> {
                    s.linkedView.setText(String.format("%s ~ %s", fmt.format(s.startTime), fmt.format(s.endTime)));
                    s.linkedView.setVisibility(VISIBLE);

                    if (notStartedYet) {
                        s.linkedView.setBackgroundTintList(this.colorNotStarted);
                    } else if (isOn) {
                        s.linkedView.setBackgroundTintList(this.colorOnAir);
                    } else {
                        s.linkedView.setBackgroundTintList(this.colorClosed);
                    }
                });
            }
        }
    }


    /**
     * Clears the slots and the list first. A missing "sessions" array or a missing field throws
     * JSONException, and a malformed time throws ParseException. Either leaves the list holding
     * only the sessions read before the failure.
     */
    public void loadMeetings(final JSONObject json, final Activity activity) throws JSONException, ParseException {
        this.hideAllItems();
        this.sessions.clear();

        if (null != json) {
            int n = 0;
            final JSONArray $sessions = json.getJSONArray("sessions");
            for (int i = 0, nSize = $sessions.length(); i < nSize; ++i) {
                final JSONObject $session = $sessions.getJSONObject(i);

                final Session item = new Session();
                final DateFormat fmt = new SimpleDateFormat("M.d", Locale.getDefault());

                item.startTime  = this.sessionTimeReader.parse($session.getString("startTime"));
                item.endTime    = this.sessionTimeReader.parse($session.getString("endTime"));

                // Days are compared as "M.d" text with no year, so a session on the same month and
                // day in another year also matches this cell.
                final String meetingDay  = fmt.format(item.startTime),
                        dateDay     = fmt.format(date);

                item.sessionID      = $session.getString("sessionID");
                item.sessionExtID   = $session.getString("extSessionID");
                item.isPublic       = $session.getString("isPublic");
                item.secreteKey     = $session.getString("secreteKey");
                item.subject        = $session.getString("subject");
                item.ownerID        = $session.getString("ownerID");
                item.ownerName      = $session.getString("ownerName");

                // The slot index advances only for matching sessions. The sixth match gets a null
                // view but is still added and counted for the footer.
                if (meetingDay.equals(dateDay)) {
                    item.linkedView = this.getItem(n++);
                    this.sessions.add(item);
                }
            }
        }

        // Runs even when json is null. The list is then empty, so the footer is hidden. activity
        // must be non-null.
        activity.runOnUiThread(() -> {
            this.footer.setVisibility((sessions.size() > 5) ? VISIBLE : INVISIBLE);
        });
    }

}
