/*
 * Shows a two-week meeting calendar with the sessions of the selected day listed under it, and
 * sends taps to session details, session creation or joining a session. onCreate fills the shared
 * SessionInfo with today and a two-week range that starts on Sunday, loads meetings into the
 * CalendarView, and wires the day cells and week navigation. CalendarView passes each chosen day
 * to SessionAdapter.changeSessionSource, which compares row counts and rebinds rows. Between
 * onResume and onPause an UpdateTimerTask fires once a second so each row's status dot and enter
 * button follow the clock. Joining uses a TalkBehaviour enter object that is kept until the
 * permission result arrives.
 */
package com.BriteTor.Ta.breakoutPages;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.BriteTor.Ta.Behaviour.ActivityBehaviour;
import com.BriteTor.Ta.Behaviour.PermissionBehaviour;
import com.BriteTor.Ta.Behaviour.TalkBehaviour;
import com.BriteTor.Ta.Behaviour.UserBehaviour;
import com.BriteTor.Ta.Extensions.ExtensionsKt;
import com.BriteTor.Ta.Keys.ActivityKeys;
import com.BriteTor.Ta.Main;
import com.BriteTor.Ta.MainSingleton.SessionInfo;
import com.BriteTor.Ta.R;
import com.BriteTor.Ta.TConfig;
import com.BriteTor.Ta.UiComponents.CalendarDateSelector;
import com.BriteTor.Ta.UiComponents.CalendarView;
import com.BriteTor.Ta.Utils.Constants;
import com.BriteTor.Ta.Utils.HBThread;
import com.BriteTor.Ta.Utils.MessageBox;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ListMeetingActivity extends AppCompatActivity
{
    /**
     * Log tag, also used by the nested SessionAdapter.
     */
    private static final String tag = "ListMeetingActivity";

    /**
     * Static so the static nested SessionAdapter can change its text color when the day's session
     * count changes; it is reassigned in every onCreate.
     */
    private static AppCompatTextView selectedDate = null;
    private static final int selectedDateID = R.id.selectedDate;
    /**
     * Placeholder shown when the selected day has no sessions; static for the same reason as
     * selectedDate, since changePartial toggles it.
     */
    private static LinearLayoutCompat emptySession = null;
    private static final int emptySessionID = R.id.emptySession;
    /**
     * Shared session state: selected date, which calendar row (0 or 1) it is in, and the start and
     * end of the loaded range. It is read again in onActivityResult and by the create-session
     * button.
     */
    SessionInfo mSessionInfo = Main.getInstance().getSessionInfo();

    TConfig tconfig= TConfig.getInstance();
    /**
     * Built on each enter tap and kept in a field because onRequestPermissionsResult must call
     * enter() on it after the permission dialog returns.
     */
    private TalkBehaviour.Enter enterBehaviour = null;

    private CalendarView calendarView = null;
    private SessionAdapter sessionAdapter = null;
    /**
     * Holds the timer task that is currently scheduled. UpdateTimerTask.startUpdatingTask
     * schedules whatever this field holds, so callers assign a fresh instance here before starting
     * it.
     */
    private UpdateTimerTask updateTimerTask = null;

    private static final int previousWeekID = R.id.previousWeek;
    private static final int nextWeekID = R.id.nextWeek;
    private static final int goTodayID = R.id.goToday;

    /**
     * Header text for the chosen day: four-digit year, month and day joined by dots, then the
     * short weekday name in the device locale.
     */
    final DateFormat dateFormatSelectedDate = new SimpleDateFormat("yyyy.MM.dd EE", Locale.getDefault());

    /**
     * Row actions from the adapter. A tap on the info area opens session details; a tap on the
     * enter button joins the session.
     */
    private final SessionAdapter.IActionCallback sessionActionCallback = new SessionAdapter.IActionCallback() {
        @Override
        public void onSelected(final CalendarDateSelector.Session _sessionAddress) {
            // Passes every session field to the details screen. Request key 32594 is checked in
            // onActivityResult, where only RESULT_OK triggers a reload.
            Log.d(tag, "session.startTime.getTime() -> " + _sessionAddress.startTime.getTime());

            ActivityBehaviour.with(ListMeetingActivity.this)
                    .setRequestKey((short) 32594)
                    .putMoyeeeExtra("meetingInfo_title", _sessionAddress.subject)
                    .putMoyeeeExtra("meetingInfo_ownerName", _sessionAddress.ownerName)
                    .putMoyeeeExtra("meetingInfo_ownerID", _sessionAddress.ownerID)
                    .putMoyeeeExtra("meetingInfo_endTime", _sessionAddress.endTime.getTime())
                    .putMoyeeeExtra("meetingInfo_startTime", _sessionAddress.startTime.getTime())
                    .putMoyeeeExtra("meetingInfo_isPublic", _sessionAddress.isPublic)
                    .putMoyeeeExtra("meetingInfo_secreteKey", _sessionAddress.secreteKey)
                    .putMoyeeeExtra("meetingInfo_sessionExtID", _sessionAddress.sessionExtID)
                    .putMoyeeeExtra("meetingInfo_sessionID", _sessionAddress.sessionID)
                    .start(MeetingInfoActivity.class);
        }

        // Enters with the session's external ID and the configured user ID and name. The behaviour
        // is stored first so the permission callback can reuse it.
        @Override
        public void doEnter(final CalendarDateSelector.Session _sessionAddress) {
            ListMeetingActivity.this.enterBehaviour = TalkBehaviour.createEnterBehaviour(ListMeetingActivity.this)
                    .setPreviousAct(ListMeetingActivity.class)
                    .setSessionID(_sessionAddress.sessionExtID)
                    .setEmail(Constants.makeString(tconfig.getUserID()))
                    .setAlias(Constants.makeString(tconfig.getUserName()));

            // If checkPermissions returns false, nothing happens here; entry continues in
            // onRequestPermissionsResult.
            if (PermissionBehaviour.checkPermissions(ListMeetingActivity.this))
                ListMeetingActivity.this.enterBehaviour.enter();
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout resource is chosen by ActivityBehaviour, not fixed in this class.
        setContentView(ActivityBehaviour.findLayoutRes(this));

        final View rootLayout = getWindow().getDecorView().getRootView();
        final View windowTitleLayout = findViewById(R.id.titleLayout);
        final View lastLayout = findViewById(R.id.sessions);
        // Adjusts margins for the system bars, using the root, the title bar and the session list
        // as reference views.
        ExtensionsKt.setViewMarginForSystemBar(this, rootLayout, windowTitleLayout, lastLayout);
        // INVISIBLE rather than GONE, so the create button keeps its space in the layout when
        // hosting is disabled.
        final int hostButtonVisibility = tconfig.getEnableHost() ? View.VISIBLE : View.INVISIBLE;

        findViewById(R.id.meeting_list_goBack).setOnClickListener(v -> onBackPressed());
        // Opens the create screen with request key 32561. Its start time is the selected date, or
        // now when no day is selected (week navigation clears the selection).
        findViewById(R.id.doCreateSession).setOnClickListener(v -> ActivityBehaviour.with(this)
                .setRequestKey((short) 32561)
                .putMoyeeeExtra("meetingInfo_startTime", (mSessionInfo.getSelectDate() != null ? mSessionInfo.getSelectDate() : new Date()).getTime())
                .putMoyeeeExtra("from", "ListMeetingActivity").start(HostMeetingActivity.class));
        findViewById(R.id.doCreateSession).setVisibility(hostButtonVisibility);

        // The adapter is created before the calendar listener is attached, because the listener is
        // a method reference to this adapter.
        sessionAdapter = new SessionAdapter(this, sessionActionCallback);
        calendarView = findViewById(R.id.calendarView);
        selectedDate = findViewById(selectedDateID);
        emptySession = findViewById(emptySessionID);
        // Each day selected in the calendar hands its CalendarDateSelector to the adapter, which
        // swaps in that day's session list.
        calendarView.setOnSelectedListener(sessionAdapter::changeSessionSource);//selected 할때

        final RecyclerView recyclerView = findViewById(R.id.sessions);
        recyclerView.setAdapter(sessionAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // No item animator, so rows changed by the once-a-second status refresh do not animate.
        recyclerView.setItemAnimator(null);

        final Calendar calendar = Calendar.getInstance();
        // Today becomes the initial selection. The same Calendar is then moved back to the start
        // of the week.
        mSessionInfo.setSelectDate(calendar.getTime());
        // DAY_OF_WEEK is 1 for Sunday through 7 for Saturday. On a Wednesday (4) this adds -3 and
        // lands on Sunday; the time of day is kept.
        calendar.add(Calendar.DATE, -calendar.get(Calendar.DAY_OF_WEEK)+1);
        Date sDate = calendar.getTime();
        mSessionInfo.setsDate(sDate);
        // Adding 14 days gives the Sunday two weeks later as the end of the range, which covers
        // the two calendar rows.
        calendar.add(Calendar.DATE, 14);
        Date eDate = calendar.getTime();
        mSessionInfo.seteDate(eDate);
        // Meetings for the range are fetched and loaded on an HBThread instead of inline on the UI
        // thread.
        new HBThread("HB.LMA1", () -> calendarView.loadMeetings(UserBehaviour.getSessionList(mSessionInfo.dateToString(mSessionInfo.getsDate()), mSessionInfo.dateToString(mSessionInfo.geteDate())), ListMeetingActivity.this)).start();


        // Seven columns per row. Column i is used below as weekday index i, matching DAY_OF_WEEK
        // minus one.
        for(int i = 0; i<7; i++) {
            final int pos = i;

            // Row 0 is the first week. A tap highlights the cell, stores its date with row 0, and
            // writes the date into the header.
            calendarView.weekDays[0][i].setOnClickListener(v -> {
                calendarView.onSelected(calendarView.weekDays[0][pos]);
                mSessionInfo.setSelectDate(calendarView.weekDays[0][pos].getDate());
                mSessionInfo.setSelectSession(0);
                selectedDate.setText(MessageFormat.format("{0}", dateFormatSelectedDate.format(mSessionInfo.getSelectDate())));
            });

            // Same as row 0, but records row 1 so that later restores index the second week.
            calendarView.weekDays[1][i].setOnClickListener(v -> {
                calendarView.onSelected(calendarView.weekDays[1][pos]);
                mSessionInfo.setSelectDate(calendarView.weekDays[1][pos].getDate());
                mSessionInfo.setSelectSession(1);
                selectedDate.setText(MessageFormat.format("{0}", dateFormatSelectedDate.format(mSessionInfo.getSelectDate())));
            });
        }

        ((AppCompatButton) findViewById(goTodayID)).setOnClickListener(v -> {
                // Clears the list first, so rows from the old selection are removed before the
                // weeks are rebuilt.
                sessionAdapter.changeSessionSource(null);
                // Rebuilds the calendar around the current weeks, then reloads meetings for the
                // range held in SessionInfo.
                calendarView.getWeeks();
                new HBThread("HB.LMA2", () -> calendarView.loadMeetings(UserBehaviour.getSessionList(mSessionInfo.dateToString(mSessionInfo.getsDate()), mSessionInfo.dateToString(mSessionInfo.geteDate())), ListMeetingActivity.this)).start();

                calendarView.setYears();
                // The Calendar captured from onCreate is reset to now, so the index below is
                // today's weekday in row 0.
                calendar.setTime(new Date(System.currentTimeMillis()));
                // The highlight is delayed 500 ms, but the selected date and row are stored at
                // once from the same cell.
                new Handler().postDelayed(() -> {
                    calendarView.onSelected(calendarView.weekDays[0][calendar.get(Calendar.DAY_OF_WEEK) - 1]);
                }, 500);
                mSessionInfo.setSelectDate(calendarView.weekDays[0][calendar.get(Calendar.DAY_OF_WEEK) - 1].getDate());
                mSessionInfo.setSelectSession(0);

                selectedDate.setTextColor(getResources().getColor(R.color.colorAchromatic4, null));
                selectedDate.setText(MessageFormat.format("{0}", dateFormatSelectedDate.format(mSessionInfo.getSelectDate())));
        });

        ((AppCompatImageButton) findViewById(nextWeekID)).setOnClickListener(v -> {
            {
                // Clears the list, moves the calendar forward and reloads meetings for the range
                // now held in SessionInfo.
                sessionAdapter.changeSessionSource(null);
                calendarView.NextWeeks();
                new HBThread("HB.LMA3", () -> calendarView.loadMeetings(UserBehaviour.getSessionList(mSessionInfo.dateToString(mSessionInfo.getsDate()), mSessionInfo.dateToString(mSessionInfo.geteDate())), ListMeetingActivity.this)).start();

                calendarView.setYears();
                // No day stays selected after the move. The header shows the ids_app_0415 string
                // in the muted color and the empty placeholder is hidden.
                calendarView.unHighlight();

                mSessionInfo.setSelectDate(null);
                selectedDate.setText(R.string.ids_app_0415);
                selectedDate.setTextColor(getResources().getColor(R.color.colorAchromatic2, null));
                emptySession.setVisibility(View.GONE);
            }
        });

        ((AppCompatImageButton) findViewById(previousWeekID)).setOnClickListener(v -> {
            {
                // Mirror of the next-week handler, moving the calendar back instead.
                sessionAdapter.changeSessionSource(null);
                calendarView.PreviousWeeks();
                new HBThread("HB.LMA4", () -> calendarView.loadMeetings(UserBehaviour.getSessionList(mSessionInfo.dateToString(mSessionInfo.getsDate()), mSessionInfo.dateToString(mSessionInfo.geteDate())), ListMeetingActivity.this)).start();

                calendarView.setYears();
                calendarView.unHighlight();
                mSessionInfo.setSelectDate(null);
                selectedDate.setText(R.string.ids_app_0415);
                selectedDate.setTextColor(getResources().getColor(R.color.colorAchromatic2, null));
                emptySession.setVisibility(View.GONE);
            }
        });


        // Formatted now, from the date set to today above, so the delayed task shows that text.
        final String mSelectDate = dateFormatSelectedDate.format(mSessionInfo.getSelectDate());
        calendar.setTime(new Date(System.currentTimeMillis()));
        calendarView.setYears();
        // After 500 ms, selects today's cell in row 0. Its session count then sets the header
        // color: muted with no sessions, the darker color otherwise.
        new Handler().postDelayed(() -> {
            calendarView.onSelected(calendarView.weekDays[0][calendar.get(Calendar.DAY_OF_WEEK) - 1]);  // 오늘날짜 선택
            mSessionInfo.setSelectDate(calendarView.weekDays[0][calendar.get(Calendar.DAY_OF_WEEK) - 1].getDate());
            mSessionInfo.setSelectSession(0);
            selectedDate.setText(MessageFormat.format("{0}", mSelectDate));

            // Reads the sessions the calendar holds when the delay ends, so a load that has not
            // finished yet counts as zero.
            if(calendarView.weekDays[mSessionInfo.getSelectSession()][calendar.get(Calendar.DAY_OF_WEEK) - 1].getSessions().size() == 0) {  // 선택날짜 session이 없으면
                selectedDate.setTextColor(getResources().getColor(R.color.colorAchromatic2, null));
            } else { // 선택날짜 session이 있으면
                selectedDate.setTextColor(getResources().getColor(R.color.colorAchromatic4, null));
            }
        }, 500);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(tag, "onActivityResult() -> " + ActivityKeys.resultToString(requestCode));
        Log.d(tag, "resultCode == RESULT_OK -> " + (resultCode == RESULT_OK));

        // Reloads after any return from the create screen (32561), and after the details screen
        // (32594) only when it returned RESULT_OK.
        if (requestCode == 32561 || (requestCode == 32594 && resultCode == RESULT_OK)) {
            // Starts the refresh timer with a new task. A TimerTask can be scheduled only once, so
            // a new instance is needed.
            updateTimerTask = new UpdateTimerTask();
            updateTimerTask.startUpdatingTask();

            new HBThread("HB.LMA5", () -> calendarView.loadMeetings(UserBehaviour.getSessionList(mSessionInfo.dateToString(mSessionInfo.getsDate()), mSessionInfo.dateToString(mSessionInfo.geteDate())), ListMeetingActivity.this)).start();

            // Marks the whole list changed 500 ms later, after the meeting load has started.
            new Handler().postDelayed(() -> sessionAdapter.notifyDataSetChanged(), 500);

            sessionAdapter.changeSessionSource(null);  // 달력에서 불러온 미팅 리스트를 clear하고 초기화

            // With no selected day (after week navigation), the list stays cleared and no day is
            // reselected.
            if (mSessionInfo.getSelectDate() == null) return;
            final String mSelectDate = dateFormatSelectedDate.format(mSessionInfo.getSelectDate());
            final Calendar calendar = Calendar.getInstance();
            // The Calendar gets the stored date, so DAY_OF_WEEK minus one picks its column. The
            // stored row picks the week.
            calendar.setTime(mSessionInfo.getSelectDate());

            calendarView.setYears();
            new Handler().postDelayed(() -> {
                // Reselects the day that was chosen before leaving. The header text and color are
                // restored the same way as in onCreate.
                calendarView.onSelected(calendarView.weekDays[mSessionInfo.getSelectSession()][calendar.get(Calendar.DAY_OF_WEEK) - 1]);  // 선택했던 날짜
                mSessionInfo.setSelectDate(calendarView.weekDays[mSessionInfo.getSelectSession()][calendar.get(Calendar.DAY_OF_WEEK) - 1].getDate());
                selectedDate.setText(MessageFormat.format("{0}", mSelectDate));


                if (calendarView.weekDays[mSessionInfo.getSelectSession()][calendar.get(Calendar.DAY_OF_WEEK) - 1].getSessions().size() == 0) {  // 선택날짜 session이 없으면
                    selectedDate.setTextColor(getResources().getColor(R.color.colorAchromatic2, null));
                } else { // 선택날짜 session이 있으면
                    selectedDate.setTextColor(getResources().getColor(R.color.colorAchromatic4, null));
                }
            }, 500);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The running timer is cancelled before a new task is scheduled, so two timers never tick
        // at once.
        if (updateTimerTask != null) {
            updateTimerTask.stop();
        }
        updateTimerTask = new UpdateTimerTask();
        updateTimerTask.startUpdatingTask();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // onResume always runs before onPause, so the task exists here. Stopping it ends refreshes
        // while the screen is hidden.
        updateTimerTask.stop();
    }

    @Override
    public void onBackPressed() {
        // Does not call super; it sets a canceled result and starts FrontMeetingActivity.
        setResult(Activity.RESULT_CANCELED);
        ActivityBehaviour.with(this).start(FrontMeetingActivity.class);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Each flag starts false, so a permission missing from the result arrays counts as denied.
        boolean cameraPermissionGranted = false;
        boolean micPermissionGranted = false;
        boolean storagePermissionGranted = false;
        boolean bluetoothPermissionGranted = false;

        for (int i = 0; i < permissions.length; i++) {
            final String permission = permissions[i];
            final int result = grantResults[i];

            if (permission.equalsIgnoreCase(Manifest.permission.CAMERA)) {
                cameraPermissionGranted = result == PackageManager.PERMISSION_GRANTED;
            } else if (permission.equalsIgnoreCase(Manifest.permission.RECORD_AUDIO)) {
                micPermissionGranted = result == PackageManager.PERMISSION_GRANTED;
            }

            // From API 33 (TIRAMISU), storage access is judged by READ_MEDIA_IMAGES; below it, by
            // READ_EXTERNAL_STORAGE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (permission.equalsIgnoreCase(Manifest.permission.READ_MEDIA_IMAGES)) {
                    storagePermissionGranted = result == PackageManager.PERMISSION_GRANTED;
                }
            } else {
                if (permission.equalsIgnoreCase(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    storagePermissionGranted = result == PackageManager.PERMISSION_GRANTED;
                }
            }

            // Up to API 30 (R), the legacy BLUETOOTH permission decides Bluetooth; newer versions
            // check BLUETOOTH_CONNECT.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                if (permission.equalsIgnoreCase(Manifest.permission.BLUETOOTH)) {
                    bluetoothPermissionGranted = result == PackageManager.PERMISSION_GRANTED;
                }
            } else {
                if (permission.equalsIgnoreCase(Manifest.permission.BLUETOOTH_CONNECT)) {
                    bluetoothPermissionGranted = result == PackageManager.PERMISSION_GRANTED;
                }
            }
        }

        // All four must be granted to enter directly. Otherwise a dialog lists only the denied
        // ones.
        if (cameraPermissionGranted && micPermissionGranted && storagePermissionGranted && bluetoothPermissionGranted) {
            enterBehaviour.enter();
        } else {
            // Each warning row in the dialog is hidden when its permission was granted. For
            // example, with only the microphone denied, just the mic row shows.
            final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_permission_alert, findViewById(R.id.buttonLayout), false);
            dialogView.findViewById(R.id.permissionAlertVideoCamOff).setVisibility(cameraPermissionGranted ? View.GONE : View.VISIBLE);
            dialogView.findViewById(R.id.permissionAlertMicOff).setVisibility(micPermissionGranted ? View.GONE : View.VISIBLE);
            dialogView.findViewById(R.id.permissionAlertStorageOff).setVisibility(storagePermissionGranted ? View.GONE : View.VISIBLE);
            dialogView.findViewById(R.id.permissionBluetoothOff).setVisibility(bluetoothPermissionGranted ? View.GONE : View.VISIBLE);
            // The positive button still enters with whatever was granted. The neutral button opens
            // this app's system settings page in a new task.
            MessageBox.create(this).setTitle(R.string.ids_app_0214)
                    .setView(dialogView)
                    .setPositiveButton(R.string.ids_app_0216, (dialog, which) -> enterBehaviour.enter())
                    .setNeutralButton(R.string.ids_app_0215, (dialog, which) -> {
                        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }).show();
        }
    }

    /**
     * Shows one row per session of the selected day. Rows are refreshed through payloads: bindAll
     * rebinds a whole row, and bindSessionStatus only the status dot and the enter button.
     */
    private static final class SessionAdapter extends RecyclerView.Adapter<SessionViewHolder> {
        public interface IActionCallback {
            void onSelected(final CalendarDateSelector.Session _sessionInfo);
            void doEnter(final CalendarDateSelector.Session _sessionInfo);
        }

        /**
         * A binding step passed as a RecyclerView payload, so a partial update can choose how much
         * of the row to rebind.
         */
        private interface IBinder {
            void run(final SessionViewHolder vh, final CalendarDateSelector.Session _sessionInfo);
        }

        private final IBinder bindSessionStatus;
        private final IBinder bindAll;
        private final IActionCallback actionCallback;
        /**
         * The day currently shown. When null, the list is empty.
         */
        private CalendarDateSelector selector = null;
        private final ColorStateList colorNotStarted;
        private final ColorStateList colorOnAir;
        private final ColorStateList colorClosed;
        private final ColorStateList colorEmpty;
        private final ColorStateList colorNotEmpty;


        public SessionAdapter(Context context, final IActionCallback _actionCallback) {
            this.colorNotStarted = ColorStateList.valueOf(context.getColor(R.color.colorMeetingNotYet));
            this.colorOnAir = ColorStateList.valueOf(context.getColor(R.color.colorMeetingOn));
            this.colorClosed = ColorStateList.valueOf(context.getColor(R.color.colorMeetingClosed));
            this.colorEmpty = ColorStateList.valueOf(context.getColor(R.color.colorAchromatic2));
            this.colorNotEmpty = ColorStateList.valueOf(context.getColor(R.color.colorAchromatic4));
            this.actionCallback = _actionCallback;
            // Compares now with the start and end times. Before the start, or exactly at it, the
            // dot uses the not-started color and the enter button is hidden and inert. Between
            // start and end it uses the on-air color and the button enters. After the end it uses
            // the closed color and the button is hidden.
            this.bindSessionStatus = (vh, sesInfo) -> {
                final Date now = new Date();
                final boolean beforeStart = now.after(sesInfo.startTime);
                final boolean afterEnd = now.after(sesInfo.endTime);

                if (!beforeStart) {
                    vh.statusCircle.setImageTintList(colorNotStarted);
                    vh.doEnterSession.setEnabled(false);
                    vh.doEnterSession.setVisibility(View.INVISIBLE);
                    vh.doEnterSession.setOnClickListener(null);
                } else if (!afterEnd) {
                    vh.statusCircle.setImageTintList(colorOnAir);
                    vh.doEnterSession.setEnabled(true);
                    vh.doEnterSession.setVisibility(View.VISIBLE);
                    vh.doEnterSession.setOnClickListener(v -> actionCallback.doEnter(sesInfo));
                } else {
                    vh.statusCircle.setImageTintList(colorClosed);
                    vh.doEnterSession.setEnabled(false);
                    vh.doEnterSession.setVisibility(View.INVISIBLE);
                    vh.doEnterSession.setOnClickListener(null);
                }
            };

            // Fills the title, owner, bracketed external ID and an HH:mm range, for example "09:00
            // ~ 10:30", then applies the status binding.
            this.bindAll = (vh, sesInfo) -> {
                final DateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                vh.sessionTitle.setText(sesInfo.subject);
                vh.sessionOwner.setText(sesInfo.ownerName);
                vh.sessionCode.setText(String.format("[%s]", sesInfo.sessionExtID));
                vh.sessionDuration.setText(String.format("%s ~ %s", dateFormat.format(sesInfo.startTime), dateFormat.format(sesInfo.endTime)));
                vh.doEnterSessionInfo.setOnClickListener(v -> actionCallback.onSelected(sesInfo));
                bindSessionStatus.run(vh, sesInfo);
            };
        }

        /**
         * Swaps to a new day and reports only the changes. Rows both days share are rebound with
         * bindAll, and the extra rows are inserted or removed after them. With 3 rows before and 5
         * after, rows 0 to 2 are rebound and 2 are inserted at index 3. With 5 before and 2 after,
         * 2 are rebound and 3 are removed from index 2.
         */
        private void changePartial(final CalendarDateSelector _selector) {
            final int previous = selector != null ? selector.getSessions().size() : 0;
            final int next = _selector != null ? _selector.getSessions().size() : 0;
            Log.d(tag, "previous, next -> " + previous + ", " + next);

            // Assigned before any notify call, so getItemCount and binding already see the new
            // day.
            selector = _selector;

            final int commonRangeLimit = Integer.min(previous, next);

            // An empty new day shows the placeholder and mutes the header. A later branch reverses
            // this whenever rows remain.
            if(next==0)
            {
                emptySession.setVisibility(View.VISIBLE);
                selectedDate.setTextColor(colorEmpty);
            }

            if (commonRangeLimit > 0) {
                emptySession.setVisibility(View.GONE);
                selectedDate.setTextColor(colorNotEmpty);
                notifyItemRangeChanged(0, commonRangeLimit, bindAll);
            }

            if (previous > next) {
                notifyItemRangeRemoved(commonRangeLimit, previous - next);
            } else if (previous < next) {
                emptySession.setVisibility(View.GONE);
                selectedDate.setTextColor(colorNotEmpty);
                notifyItemRangeInserted(commonRangeLimit, next - previous);
            }
        }

        private void changeFully(final CalendarDateSelector _selector) {
            selector = _selector;
            final SessionAdapter self = this;
            new Handler(Looper.getMainLooper()).post(() -> {
                self.notifyDataSetChanged();
            });
        }

        /**
         * Does nothing when the same selector object is passed again. Passing null empties the
         * list.
         */
        public void changeSessionSource(final CalendarDateSelector _selector) {
            if (selector != _selector) {
                changePartial(_selector);
            }
        }

        /**
         * Runs each IBinder payload on the row's session and skips other payload types. A null
         * selector here would throw, so binding relies on getItemCount being nonzero.
         */
        private void bindViewHolder(final SessionViewHolder vh, final int position, final Object[] payloads) {
            final CalendarDateSelector.Session sesInfo = selector.getSessions().get(position);

            for(final Object payload : payloads) {
                if(payload instanceof IBinder) {
                    ((IBinder)payload).run(vh, sesInfo);
                }
            }
        }

        /**
         * Called from the Timer thread, so the status rebind is posted to the main looper. An
         * empty list posts nothing.
         */
        public void updateSessions() {
            if (getItemCount() > 0) {
                new Handler(Looper.getMainLooper()).post(() -> notifyItemRangeChanged(0, getItemCount(), bindSessionStatus));
            }
        }

        @NonNull
        @Override
        public SessionViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
            return new SessionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_session, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull final SessionViewHolder holder, final int position) {
            // A full bind is a bindAll payload, so both bind paths share bindViewHolder.
            bindViewHolder(holder, position, new Object[] {bindAll});
        }

        @Override
        public void onBindViewHolder(@NonNull final SessionViewHolder holder, final int position, @NonNull final List<Object> payloads) {
            // An empty payload list means RecyclerView wants a full rebind, so bindAll is used
            // instead.
            bindViewHolder(holder, position, payloads.size() > 0 ? payloads.toArray() : new Object[] {bindAll});
        }

        @Override
        public int getItemCount() {
            return selector != null ? selector.getSessions().size() : 0;
        }

        @Override
        public int getItemViewType(final int position) {
            // Every row uses the same view type: the layout resource ID.
            return R.layout.listitem_session;
        }
    }

    /**
     * Caches a row's views so binders do not look them up again on each tick.
     */
    private static final class SessionViewHolder extends RecyclerView.ViewHolder {
        public final AppCompatImageView statusCircle;
        public final AppCompatTextView sessionTitle;
        public final AppCompatTextView sessionOwner;
        public final AppCompatTextView sessionCode;
        public final AppCompatTextView sessionDuration;
        /**
         * Join button; bindSessionStatus enables and shows it only while a session is running.
         */
        public final LinearLayout doEnterSession;
        /**
         * Tap area that opens the session details.
         */
        public final LinearLayout doEnterSessionInfo;

        public SessionViewHolder(final View view) {
            super(view);

            statusCircle = view.findViewById(R.id.sessionStatus);
            sessionTitle = view.findViewById(R.id.sessionTitle);
            sessionOwner = view.findViewById(R.id.sessionOwner);
            sessionCode = view.findViewById(R.id.sessionCode);
            sessionDuration = view.findViewById(R.id.sessionDuration);
            doEnterSession = view.findViewById(R.id.doEnterSession);
            doEnterSessionInfo = view.findViewById(R.id.doEnterSessionInfo);
        }
    }

    /**
     * Timer task that refreshes the calendar's meetings and the list's session status once a
     * second. It is built by the activity, and its own Timer is created in startUpdatingTask.
     */
    private final class UpdateTimerTask extends TimerTask {
        private Timer updateTimer = null;
        private boolean enabled = false;

        @Override
        public void run() {
            // Checked on each tick, so a tick already under way when stop() clears the flag does
            // nothing.
            if (enabled) {
                if (calendarView != null) {
                    calendarView.updateMeetings();
                }

                if (sessionAdapter != null) {
                    sessionAdapter.updateSessions();
                }
            }
        }

        /**
         * Any earlier timer of this instance is cancelled, and a new daemon timer is created that
         * fires after 1 second and then every second. It schedules the activity's updateTimerTask
         * field, so that field must hold this task first.
         */
        public void startUpdatingTask() {
            enabled = true;

            if (updateTimer != null) {
                updateTimer.cancel();
            }

            updateTimer = new Timer("Timer-UpdateMeetingList", true);
            updateTimer.schedule(updateTimerTask, 1000, 1000);
        }

        /**
         * Cancelling ends the timer thread and stops future ticks. Clearing the reference lets
         * startUpdatingTask create a new timer.
         */
        public void stop() {
            enabled = false;

            if (updateTimer != null) {
                updateTimer.cancel();
            }

            updateTimer = null;
        }
    }
}
