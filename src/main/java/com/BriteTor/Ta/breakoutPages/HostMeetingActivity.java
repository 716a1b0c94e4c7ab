/*
 * Creates a new meeting, or edits an existing one when opened from MeetingInfoActivity, from a
 * title, a start date and time, a duration spinner and an optional password. onCreate reads the
 * intent extras, prefills the form in edit mode and wires the pickers and the host button; the
 * pickers write straight into the shared calendar field. The host button's listener picks a
 * confirmation dialog from the password state, then calls MakeMeetingBehaviour.run. run sends the
 * request through TalkBehaviour and reacts to the returned session ID. On success the next screen
 * starts under MEETING_INFO_MEETING_REQUEST_CODE, and its return finishes this activity.
 */
package com.BriteTor.Ta.breakoutPages;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import com.BriteTor.Ta.Behaviour.ActivityBehaviour;
import com.BriteTor.Ta.Behaviour.TalkBehaviour;
import com.BriteTor.Ta.Behaviour.UserBehaviour;
import com.BriteTor.Ta.Extensions.ExtensionsKt;
import com.BriteTor.Ta.R;
import com.BriteTor.Ta.TConfig;
import com.BriteTor.Ta.Threading.UiBehaviour;
import com.BriteTor.Ta.Threading.WorkBehaviour;
import com.BriteTor.Ta.Utils.Constants;
import com.BriteTor.Ta.Utils.HBThread;
import com.BriteTor.Ta.Utils.Logout;
import com.BriteTor.Ta.Utils.MessageBox;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class HostMeetingActivity extends AppCompatActivity {
    /**
     * Opens the login screen when the server answers that the user is not logged in.
     */
    private static final short FRONT_DO_LOGIN_REQUEST_CODE = 32529;
    private static final short MEETING_INFO_MEETING_REQUEST_CODE = 32562;
    private final static String tag = "HostMeetingActivity";
    /**
     * Holds the chosen start instant. onCreate seeds it, the picker callbacks change single
     * fields, and run reads it as the meeting start.
     */
    private final Calendar calendar = Calendar.getInstance(Locale.getDefault());
    /**
     * A single instance serves the whole screen. Its periods table drives both the spinner
     * selection in onCreate and the duration sent by run.
     */
    private final HostMeetingActivity.MakeMeetingBehaviour makeMeetingBehaviour = new HostMeetingActivity.MakeMeetingBehaviour();
    /**
     * Value of the "from" extra. "MeetingInfoActivity" switches to edit mode: prefilled fields,
     * edit labels, flag "U" and the existing session ID. "ListMeetingActivity" only changes the
     * initial start time.
     */
    private String previousActivity = "";
    /**
     * Session ID of the meeting being edited, empty when no extra was passed; run sends it for
     * updates and when removing the secret key.
     */
    private String sessionID = "";
    /**
     * True only when an edited meeting arrived with the secret key extra equal to "1"; it decides
     * which confirmation the host button shows.
     */
    private boolean useSecreteKey = false;
    private Button doMakeMeeting;
    /**
     * Kept in a field so the request callbacks can reattach it to the host button after it was
     * cleared.
     */
    private View.OnClickListener hostMeetingClickListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ActivityBehaviour.findLayoutRes(this));
        ExtensionsKt.setViewMarginForSystemBar(this, this.getWindow().getDecorView().getRootView(),
                findViewById(R.id.titleLayout), findViewById(R.id.buttonLayout));

        Intent intent = getIntent();

        previousActivity = ActivityBehaviour.getStringExtra(intent, "from", "");
        sessionID = ActivityBehaviour.getStringExtra(intent, "meetingInfo_sessionID", "");

        String title = ActivityBehaviour.getStringExtra(intent, "meetingInfo_title", "");
        // Start and end arrive as millisecond values; in edit mode their difference picks the
        // duration entry.
        Long startTime = ActivityBehaviour.getLongExtra(intent, "meetingInfo_startTime", Constants.emptyLong);
        Long endTime = ActivityBehaviour.getLongExtra(intent, "meetingInfo_endTime", Constants.emptyLong);

        // roomTitle
        ((TextView) this.findViewById(R.id.roomTitle)).setOnEditorActionListener((view, i, keyEvent) -> {
            // Hides the keyboard on any editor action from the title field and consumes the event
            // by returning true.
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            return true;
        });
        if (previousActivity.equals("MeetingInfoActivity")) {
            ((TextView) this.findViewById(R.id.roomTitle)).setText(title);
        }

        // header title
        ((TextView) this.findViewById(R.id.meetingHost_Header)).setText(!previousActivity.equals("MeetingInfoActivity") ? R.string.meetingMakeMeetingTitle : R.string.meetingEditMeetingTitle);

        //  usePassword
        ((ToggleButton) this.findViewById(R.id.doUsePassword)).setOnCheckedChangeListener((compoundButton, b) -> {
            // Shows the password field only while the toggle is on and keeps the checkbox icon in
            // step with it.
            this.findViewById(R.id.roomPassword)
                .setVisibility(b ? View.VISIBLE : View.GONE);
            ((CheckBox) this.findViewById(R.id.doUsePasswordIcon)).setChecked(b);
        });
        ((ToggleButton) this.findViewById(R.id.doUsePassword)).setChecked(false);
        // setChecked(false) on an already unchecked toggle does not call its listener, so the
        // field is hidden here directly.
        this.findViewById(R.id.roomPassword).setVisibility(View.GONE);
        ((CheckBox) this.findViewById(R.id.doUsePasswordIcon)).setChecked(false);


        // The secret key extra "1" turns the toggle on, which through the listener also shows the
        // password field; nothing fills that field, so it starts empty.
        if (previousActivity.equals("MeetingInfoActivity")) {
            ((ToggleButton) this.findViewById(R.id.doUsePassword))
                    .setChecked(ActivityBehaviour.getStringExtra(intent, "meetingInfo_secreteKey", "").equals("1"));
            ((CheckBox) this.findViewById(R.id.doUsePasswordIcon))
                    .setChecked(ActivityBehaviour.getStringExtra(intent, "meetingInfo_secreteKey", "").equals("1"));
            useSecreteKey = ActivityBehaviour.getStringExtra(intent, "meetingInfo_secreteKey", "").equals("1");
        }
        // 날짜, 시간 처리
        long now = System.currentTimeMillis();

        // Edit mode and a start from the list both seed the calendar with the passed start time;
        // any other caller starts from the current moment.
        if ((previousActivity.equals("MeetingInfoActivity") || previousActivity.equals("ListMeetingActivity"))) {
            calendar.setTimeInMillis(startTime);
        } else
            calendar.setTimeInMillis(now);
        // Both labels come from the same calendar instant, as year-month-day and as 24-hour
        // hour:minute.
        String dateText = Constants.getDateTimeString("yyyy-MM-dd", calendar.getTime());
        String timeText = Constants.getDateTimeString("HH:mm", calendar.getTime());

        // setStartDate
        ((ToggleButton) this.findViewById(R.id.doSetDate)).setOnCheckedChangeListener((compoundButton, checked) -> {
            // The toggle acts as a button. Each check opens the picker seeded from the calendar,
            // and unchecking it at once lets the next tap fire again. The unchecking call comes
            // back with checked false and is ignored.
            if (checked) {
                DatePickerDialog dialog = new DatePickerDialog(this, new HostMeetingActivity.SetStartDateTimeBehaviour(), calendar.get(Calendar.YEAR)
                        , calendar.get(Calendar.MONTH)
                        , calendar.get(Calendar.DAY_OF_MONTH));
                dialog.show();
                compoundButton.setChecked(false);
            }
        });
        ((TextView) this.findViewById(R.id.dateText)).setText(dateText);

        // setStartTime
        ((ToggleButton) this.findViewById(R.id.doSetTime)).setOnCheckedChangeListener((compoundButton, checked) -> {
            if (checked) {
                TimePickerDialog dialog = new TimePickerDialog(this, new HostMeetingActivity.SetStartDateTimeBehaviour(), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);

                dialog.show();
                compoundButton.setChecked(false);
            }
        });
        ((TextView) this.findViewById(R.id.timeText)).setText(timeText);

        // setDuration
        ArrayAdapter<CharSequence> durationAdapter = ArrayAdapter.createFromResource(this, R.array.make_meeting_duration, R.layout.spinner_item);

        // The labels come from a string array resource, and run turns the selected label back into
        // milliseconds through getPeriod, so the labels have to match its cases.
        durationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ((Spinner) this.findViewById(R.id.period)).setAdapter(durationAdapter);
        // The spinner position is used as the periods index, so the resource order must match that
        // table. A one-hour meeting (3,600,000 ms) selects position 1, and an unlisted length
        // falls back to 0.
        if (previousActivity.equals("MeetingInfoActivity"))
            ((Spinner) this.findViewById(R.id.period)).setSelection(makeMeetingBehaviour.getConferenceTime(endTime - startTime));

        // 개설 버튼
        doMakeMeeting = this.findViewById(R.id.meetingHost_doHostButton);
        doMakeMeeting.setText(previousActivity.equals("MeetingInfoActivity") ? R.string.meetingFrontEditAction : R.string.meetingFrontMakeAction);
        // The outcome depends on useSecreteKey and the toggle. With a previous password, each
        // branch asks before sending: one message for an empty field, another for filled text, and
        // a third when the toggle is off, where run then removes the key. Without one, a checked
        // toggle with an empty field only warns and sends nothing. A checked toggle with text asks
        // first, and an unchecked toggle sends at once.
        hostMeetingClickListener = view -> {
            if (useSecreteKey) {
                if (((ToggleButton) this.findViewById(R.id.doUsePassword)).isChecked()) {
                    if (((EditText) this.findViewById(R.id.roomPassword)).getText().toString().isEmpty()) {
                        UiBehaviour.instanceOf(() -> {
                            MessageBox.create(HostMeetingActivity.this)
                                    .setMessage(R.string.ids_app_0418)
                                    .setPositiveButton(R.string.ids_app_ok, (dialogInterface, i) -> makeMeetingBehaviour.run())
                                    .setNegativeButton(R.string.ids_app_cancel, (dialogInterface, i) -> {
                                        dialogInterface.dismiss();
                                    })
                                    .show();
                        }).dispatch();
                    } else {
                        UiBehaviour.instanceOf(() -> {
                            MessageBox.create(HostMeetingActivity.this)
                                    .setMessage(R.string.ids_app_0417)
                                    .setPositiveButton(R.string.ids_app_ok, (dialogInterface, i) -> makeMeetingBehaviour.run())
                                    .setNegativeButton(R.string.ids_app_cancel, (dialogInterface, i) -> {
                                        dialogInterface.dismiss();
                                    })
                                    .show();
                        }).dispatch();
                    }
                } else {
                    UiBehaviour.instanceOf(() -> {
                        MessageBox.create(HostMeetingActivity.this)
                                .setMessage(R.string.ids_app_0419)
                                .setPositiveButton(R.string.ids_app_ok, (dialogInterface, i) -> makeMeetingBehaviour.run())
                                .setNegativeButton(R.string.ids_app_cancel, (dialogInterface, i) -> {
                                    dialogInterface.dismiss();
                                })
                                .show();
                    }).dispatch();
                }
            } else {
                if (((ToggleButton) this.findViewById(R.id.doUsePassword)).isChecked()) {
                    if (((EditText) this.findViewById(R.id.roomPassword)).getText().toString().isEmpty()) {
                        UiBehaviour.instanceOf(() -> {
                            MessageBox.create(HostMeetingActivity.this)
                                    .setMessage(R.string.ids_conference_0003)
                                    .setPositiveButton(R.string.ids_app_ok, (dialogInterface, i) -> {
                                        dialogInterface.dismiss();
                                    })
                                    .show();
                        }).dispatch();
                    } else {
                        UiBehaviour.instanceOf(() -> {
                            MessageBox.create(HostMeetingActivity.this)
                                    .setMessage(R.string.ids_app_0420)
                                    .setPositiveButton(R.string.ids_app_ok, (dialogInterface, i) -> makeMeetingBehaviour.run())
                                    .setNegativeButton(R.string.ids_app_cancel, (dialogInterface, i) -> {
                                        dialogInterface.dismiss();
                                    })
                                    .show();

                        }).dispatch();
                    }
                } else {
                    // Neither this call nor the dialog buttons above clear the host button's
                    // listener before run.
                    makeMeetingBehaviour.run();
                }
            }
        };
        doMakeMeeting.setOnClickListener(hostMeetingClickListener);

        // 닫기 버튼
        this.findViewById(R.id.meetingHost_doCloseButton).setOnClickListener(view -> this.onBackPressed());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Finishes when the screen started under MEETING_INFO_MEETING_REQUEST_CODE returns,
        // whatever its result. It also finishes when any started screen returns RESULT_OK, the
        // login screen included.
        if (requestCode == MEETING_INFO_MEETING_REQUEST_CODE || resultCode == RESULT_OK) {
            finish();
        }
    }

    /**
     * Overwrites only the picked fields of the shared calendar, so choosing a date keeps the
     * chosen time and vice versa, then refreshes the matching label.
     */
    private class SetStartDateTimeBehaviour implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
            // DatePicker reports the month zero-based, as Calendar.MONTH expects, so it is stored
            // unchanged.
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            String date = Constants.getDateTimeString("yyyy-MM-dd", calendar.getTime());
            ((TextView) HostMeetingActivity.this.findViewById(R.id.dateText)).setText(date);
        }

        @Override
        public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);

            String time = Constants.getDateTimeString("HH:mm", calendar.getTime());
            ((TextView) HostMeetingActivity.this.findViewById(R.id.timeText)).setText(time);
        }
    }

    /**
     * The click path validates the title and runs the work via execute(). The host button's
     * listener calls run() directly after its confirmation dialog.
     */
    private class MakeMeetingBehaviour extends WorkBehaviour implements View.OnClickListener {
        /**
         * Milliseconds per duration in spinner order: index 0 is 30 minutes (1,800,000 ms), up to
         * index 7 at 12 hours (43,200,000 ms).
         */
        private final long[] periods = {
                // 30분
                TimeUnit.MINUTES.toMillis(30),
                // 한 시간
                TimeUnit.HOURS.toMillis(1),
                // 2 시간
                TimeUnit.HOURS.toMillis(2),
                // 4 시간
                TimeUnit.HOURS.toMillis(4),
                // 6 시간
                TimeUnit.HOURS.toMillis(6),
                // 8 시간
                TimeUnit.HOURS.toMillis(8),
                // 10 시간
                TimeUnit.HOURS.toMillis(10),
                // 12 시간
                TimeUnit.HOURS.toMillis(12)
        };

        @Override
        public void onClick(View view) {
            // Because of the trim, a title of only spaces counts as empty and shows the hint
            // rather than sending a request.
            String roomTitle = ((EditText) HostMeetingActivity.this.findViewById(R.id.roomTitle)).getText().toString().trim();
            if (!roomTitle.isEmpty()) {
                // The listener is cleared so repeated taps cannot send a second request. Every
                // outcome of run() sets the host button's listener back.
                doMakeMeeting.setOnClickListener(null);
                execute();
            } else {
                MessageBox.create(HostMeetingActivity.this)
                        .setMessage(R.string.homeMakeMeetingRoomTitleHint)
                        .setPositiveButton(R.string.ids_app_ok, (dialogInterface, i) -> {
                            dialogInterface.dismiss();
                        })
                        .show();
            }
        }

        /**
         * Maps a duration back to its periods index by exact match: 7,200,000 gives 2, while 45
         * minutes (2,700,000) matches nothing and gives 0.
         */
        public int getConferenceTime(Long duration) {
            int result = 0;
            for (int i = 0; i < periods.length; i++) {
                if (duration == periods[i]) {
                    result = i;
                    break;
                }
            }
            return result;
        }

        /**
         * Turns a spinner label into milliseconds, and each branch accepts two labels: "4 hours"
         * gives periods[3] = 14,400,000. Any other label falls through to 0.
         */
        private long getPeriod(String period) {
            long result = 0;
            switch (period) {
                case "30\ubd84":
                case "30 minutes":
                    result = periods[0];
                    break;
                case "1\uc2dc\uac04":
                case "1 hour":
                    result = periods[1];
                    break;
                case "2\uc2dc\uac04":
                case "2 hours":
                    result = periods[2];
                    break;
                case "4\uc2dc\uac04":
                case "4 hours":
                    result = periods[3];
                    break;
                case "6\uc2dc\uac04":
                case "6 hours":
                    result = periods[4];
                    break;
                case "8\uc2dc\uac04":
                case "8 hours":
                    result = periods[5];
                    break;
                case "10\uc2dc\uac04":
                case "10 hours":
                    result = periods[6];
                    break;
                case "12\uc2dc\uac04":
                case "12 hours":
                    result = periods[7];
                    break;
            }
            return result;
        }

        /**
         * Reads the current form at send time: the title, the calendar start and the spinner
         * duration. It also sends the password text when the toggle is on. The reply arrives later
         * in the create callback.
         */
        @Override
        public void run() {
            String topic = ((EditText) HostMeetingActivity.this.findViewById(R.id.roomTitle)).getText()
                                                                                             .toString().trim();
            Date startDate = HostMeetingActivity.this.calendar.getTime();
            long period = getPeriod(((Spinner) HostMeetingActivity.this.findViewById(R.id.period)).getSelectedItem().toString());

            TalkBehaviour.Create createMeeting = TalkBehaviour.createCreateBehaviour();
            boolean usePW = ((ToggleButton) HostMeetingActivity.this.findViewById(R.id.doUsePassword)).isChecked();
            TConfig config = TConfig.getInstance();

            // When an edited meeting had a password and the toggle is now off, the stored key is
            // removed on a separate HBThread using the customer, user and session IDs. Otherwise a
            // password is sent only while the toggle is on.
            if (useSecreteKey) {
                if (usePW) {
                    createMeeting.setPassword(((EditText) HostMeetingActivity.this.findViewById(R.id.roomPassword)).getText());
                } else {
                    new HBThread("HB.HMA", ()-> {
                        UserBehaviour.removeSecretKey(config.getCustomerID().value, config.getUserID().value, sessionID);
                    }).start();
                }
            } else {
                if (usePW) {
                    createMeeting.setPassword(((EditText) HostMeetingActivity.this.findViewById(R.id.roomPassword)).getText());
                }
            }
            Logout.d(tag, "create meeting -->");
            // Edit mode sends flag "U" with the existing session ID, and a new meeting sends "I"
            // with session ID "0". The start time goes as epoch milliseconds.
            createMeeting.setTitle(topic)
                         .setFlag(previousActivity.equals("MeetingInfoActivity") ? "U" : "I")
                         .setSessionID(previousActivity.equals("MeetingInfoActivity") ? sessionID : "0")
                         .setStartDateTime(startDate.getTime())
                         .setPeriod(period)
                         .create(sessionID -> {
                    // The callback's sessionID parameter shadows the field. null means failure,
                    // "900" leads to the login screen, and any other value is the meeting's ID.
                    if (sessionID != null) {
                        // "900": not logged in
                        if (sessionID.equals("900")) {
                            UiBehaviour.instanceOf(() -> {
                                MessageBox.create(HostMeetingActivity.this)
                                        .setMessage(R.string.ids_app_0108)
                                        .setPositiveButton(R.string.ids_app_ok, (dialogInterface, i) -> {
                                            doMakeMeeting.setOnClickListener(hostMeetingClickListener);
                                            ActivityBehaviour.with(HostMeetingActivity.this)
                                                    .setRequestKey(FRONT_DO_LOGIN_REQUEST_CODE)
                                                    .start(LoginMeetingActivity.class);
                                        })
                                        .show();
                            }).dispatch();
                            // Clears the authorization held by TConfig right after the login
                            // dialog is queued.
                            TConfig.getInstance().setAuthorization(null);
                        } else {
                            // RESULT_OK is set before the next screen opens, so the caller sees
                            // success once this activity finishes. After a 1000 ms delay the next
                            // screen opens with the new session ID and the "from" value:
                            // ListMeetingActivity in edit mode, HostMeetingResultActivity
                            // otherwise.
                            setResult(RESULT_OK);
                            UiBehaviour.instanceOf(() -> {
                                doMakeMeeting.setOnClickListener(hostMeetingClickListener);
                                ActivityBehaviour behavior = ActivityBehaviour.with(HostMeetingActivity.this);
                                behavior.putMoyeeeExtra("extra_sessionID", sessionID);
                                behavior.putMoyeeeExtra("from", previousActivity);
                                if (previousActivity.equals("MeetingInfoActivity"))
                                    behavior.setRequestKey(MEETING_INFO_MEETING_REQUEST_CODE).start(ListMeetingActivity.class);
                                else
                                    behavior.setRequestKey(MEETING_INFO_MEETING_REQUEST_CODE).start(HostMeetingResultActivity.class);


                            }).dispatch(1000);
                        }
                    } else {
                        // Nothing is retried on failure; the listener comes back only when the
                        // user confirms the message.
                        UiBehaviour.instanceOf(() -> {
                            MessageBox.create(HostMeetingActivity.this)
                                    .setMessage(R.string.homeMakeMeetingFailedDescription)
                                    .setPositiveButton(R.string.ids_app_ok, (dialogInterface, i) -> {
                                        doMakeMeeting.setOnClickListener(hostMeetingClickListener);
                                    })
                                    .show();
                        }).dispatch();
                    }
                });

        }
    }
}
