/*
 * Shows one meeting's details from the launching intent's extras and lists its participants, which
 * HBThreads fetch and getParticipantList posts back to the UI thread. Whether the user owns the
 * meeting or has permission "A" is decided once in onCreate and kept in visible. That value shows
 * or hides edit and delete, and it picks which participant call is made in onCreate and in every
 * onResume. Edit opens HostMeetingActivity with the same extras, and a RESULT_OK coming back
 * closes this screen with RESULT_OK too. Delete asks for confirmation, removes the session on a
 * worker thread and reports the status through removeSession.
 */
package com.BriteTor.Ta.breakoutPages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.BriteTor.Ta.Behaviour.ActivityBehaviour;
import com.BriteTor.Ta.Behaviour.BasicTextUiBehaviour;
import com.BriteTor.Ta.Behaviour.UserBehaviour;
import com.BriteTor.Ta.Extensions.ExtensionsKt;
import com.BriteTor.Ta.R;
import com.BriteTor.Ta.TConfig;
import com.BriteTor.Ta.Utils.Constants;
import com.BriteTor.Ta.Utils.HBThread;
import com.BriteTor.Ta.Utils.Logout;
import com.BriteTor.Ta.Utils.MessageBox;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetingInfoActivity extends AppCompatActivity {
    private final static String tag = "MeetingInfoActivity";
    /**
     * Backing list shared with participantAdapter by reference; it is only cleared and refilled
     * inside the UI-thread runnable of getParticipantList, so the adapter does not see it change
     * between notifications.
     */
    private final List<Participant> Participants = new ArrayList<>();

    /**
     * Singleton configuration, read for the customer ID, user ID and permission each time a
     * request is built.
     */
    TConfig config = TConfig.getInstance();
    private ParticipantAdapter participantAdapter;
    /**
     * Holds either View.VISIBLE or View.GONE; it is set in onCreate before any fetch thread starts
     * and read again by onResume, which the lifecycle runs after onCreate.
     */
    private int visible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ActivityBehaviour.findLayoutRes(this));
        View mainView = this.getWindow().getDecorView().getRootView();
        ExtensionsKt.setViewMarginForSystemBar(this,mainView, findViewById(R.id.titleLayout), findViewById(R.id.buttonLayout));
        Intent intent = getIntent();
        AppCompatTextView meetingInfo_title = this.findViewById(R.id.meetingInfo_title);
        AppCompatTextView meetingInfo_ownerName = this.findViewById(R.id.meetingInfo_ownerName);
        AppCompatTextView meetingInfo_time = this.findViewById(R.id.meetingInfo_time);
        AppCompatTextView meetingInfo_isPublic = this.findViewById(R.id.meetingInfo_isPublic);
        AppCompatTextView meetingInfo_roomNumber = this.findViewById(R.id.meetingInfo_roomNumber);
        // userRole 에 따라서 관련된 뷰들의 visibility 변경
        String ownerId = ActivityBehaviour.getStringExtra(intent,"meetingInfo_ownerID","");
        // The owner check compares the intent's owner ID with the configured user ID in string
        // form; a missing owner extra falls back to "" for this comparison.
        visible = (ownerId.equals(Constants.makeString(config.getUserID())) || config.getPermission().equals("A"))
                ? View.VISIBLE : View.GONE;
        // 참석자 Adapter 등록
        participantAdapter = new ParticipantAdapter();
        RecyclerView recyclerView = this.findViewById(R.id.Participants);
        recyclerView.setAdapter(participantAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Item animations are turned off, so each full refresh from notifyDataSetChanged redraws
        // the rows without animating them.
        recyclerView.setItemAnimator(null);
        // 날짜 형식 변경용 DateFormat
        @SuppressLint("SimpleDateFormat") DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        // The end time uses a pattern without the year, so the range reads as the full start stamp
        // followed by the month, day and time of the end.
        @SuppressLint("SimpleDateFormat") DateFormat df2 = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
        // intent를 제대로 받았을 경우
        if (intent != null) {
            // getParticipantList 가 Network 작업이기 때문에 따로 Thread 만듬.
            new HBThread("HB.MIA1", () -> {
                // JSONObject json 을 통해서 Participant Adapter 내부 값들 설정
                // Exception 잡기위해서 다소 무식하게 try 안에서 사용.
                try {
                    // Users without edit rights get getParticipantList4SessionInfo, and the owner
                    // or "A" users get getParticipantList; onResume makes the same choice with the
                    // branches in the other order.
                    if(visible != View.VISIBLE) {
                        getParticipantList(
                                UserBehaviour.getParticipantList4SessionInfo(
                                        config.getCustomerID().value,
                                        config.getUserID().value,
                                        ActivityBehaviour.getStringExtra(intent,"meetingInfo_sessionID","")
                                ),
                                MeetingInfoActivity.this
                        );
                    }else {
                        getParticipantList(
                                UserBehaviour.getParticipantList(
                                        config.getCustomerID().value,
                                        config.getUserID().value,
                                        ActivityBehaviour.getStringExtra(intent,"meetingInfo_sessionID","")
                                ),
                                MeetingInfoActivity.this
                        );
                    }
                } catch (JSONException e) {
                    // A parse error is only printed, so the list keeps its previous entries.
                    e.printStackTrace();
                }
            }).start();
            BasicTextUiBehaviour.setViewString(meetingInfo_title, ActivityBehaviour.getStringExtra(intent,"meetingInfo_title",""));
            BasicTextUiBehaviour.setViewString(meetingInfo_ownerName, ActivityBehaviour.getStringExtra(intent,"meetingInfo_ownerName",""));
            // Both times are millisecond longs read from the extras; when one is missing,
            // Constants.emptyLong is formatted in its place.
            BasicTextUiBehaviour.setViewString(meetingInfo_time, String.format("%s ~ %s", df.format(ActivityBehaviour.getLongExtra(intent,"meetingInfo_startTime",Constants.emptyLong)), df2.format(ActivityBehaviour.getLongExtra(intent,"meetingInfo_endTime",Constants.emptyLong))));
            // Only the exact string "1" counts as public; any other value, including a missing
            // extra, shows the non-public label.
            BasicTextUiBehaviour.setViewString(meetingInfo_isPublic, ActivityBehaviour.getStringExtra(intent,"meetingInfo_isPublic","").equals("1")? "공개":"비공개");
            // The room number text set here is what the share button later reads back from the
            // view.
            BasicTextUiBehaviour.setViewString(meetingInfo_roomNumber, ActivityBehaviour.getStringExtra(intent,"meetingInfo_sessionExtID",""));
        }

        findViewById(R.id.meeting_info_goBack).setOnClickListener(view -> {
            onBackPressed();
        });

        // Request key 32561 tags the HostMeetingActivity launch, but onActivityResult reacts to
        // resultCode alone.
        findViewById(R.id.meeting_info_edit).setOnClickListener(v -> ActivityBehaviour.with(this)
                .setRequestKey((short) 32561)
                .putMoyeeeExtra("from","MeetingInfoActivity")
                .putMoyeeeExtra("meetingInfo_title",ActivityBehaviour.getStringExtra(intent,"meetingInfo_title",""))
                .putMoyeeeExtra("meetingInfo_isPublic",ActivityBehaviour.getStringExtra(intent,"meetingInfo_isPublic",""))
                .putMoyeeeExtra("meetingInfo_secreteKey",ActivityBehaviour.getStringExtra(intent,"meetingInfo_secreteKey",""))
                .putMoyeeeExtra("meetingInfo_startTime",ActivityBehaviour.getLongExtra(intent,"meetingInfo_startTime",Constants.emptyLong))
                .putMoyeeeExtra("meetingInfo_endTime",ActivityBehaviour.getLongExtra(intent,"meetingInfo_endTime",Constants.emptyLong))
                .putMoyeeeExtra("meetingInfo_sessionExtID",ActivityBehaviour.getStringExtra(intent,"meetingInfo_sessionExtID",""))
                .putMoyeeeExtra("meetingInfo_sessionID",ActivityBehaviour.getStringExtra(intent,"meetingInfo_sessionID",""))
                .start(HostMeetingActivity.class)
        );

        // userRole 에 따라서 위의 뷰 visible 설정
        findViewById(R.id.meeting_info_edit).setVisibility(visible);
        // Delete is a two-step flow: the confirm dialog starts HB.MIA2, which sends the removal
        // and passes the response to removeSession, and the dialog closes as soon as the thread
        // starts, without waiting for it.
        findViewById(R.id.meeting_info_delete).setOnClickListener(v ->
                MessageBox.create(this).setMessage(R.string.meetingListDeleteWarning)
                .setPositiveButton(R.string.ids_app_ok, (dialog, which) -> {
                    new HBThread("HB.MIA2",
                    () -> {
                        try {
                            removeSession(UserBehaviour.removeSession(config.getCustomerID().value,
                                    config.getUserID().value, ActivityBehaviour.getStringExtra(intent,"meetingInfo_sessionID","")));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }).start();
                    dialog.dismiss();
                    }).setNegativeButton(R.string.ids_app_cancel, (dialog, which) -> dialog.dismiss()
                )
                .show()
        );

        findViewById(R.id.meeting_info_delete).setVisibility(visible);
        // Shares the room number currently shown, with "0" as the fallback value given to
        // getViewString.
        findViewById(R.id.meetingInfo_doShare).setOnClickListener(v-> UserBehaviour.inviteExternalToMeeting(this, BasicTextUiBehaviour.getViewString(findViewById(R.id.meetingInfo_roomNumber),"0")));
    }

    /**
     * One participant row: aliasName fills the name line and userID the mail line.
     */
    public static final class Participant {
        public String aliasName;
        public String userID;
    }

    private static final class ParticipantViewHolder extends RecyclerView.ViewHolder {

        public final AppCompatTextView user_name;
        public final AppCompatTextView user_mail;

        public ParticipantViewHolder(View view) {
            super(view);
            user_name = view.findViewById(R.id.user_name);
            user_mail = view.findViewById(R.id.user_mail);
        }
    }

    /**
     * Binds rows through IBinder payloads: a full bind passes bindAll, and a payload-only notify
     * can pass other IBinder instances so that only those fields are rewritten.
     */
    private static final class ParticipantAdapter extends RecyclerView.Adapter<ParticipantViewHolder> {
        private interface IBinder {
            void run(ParticipantViewHolder holder, Participant data);
        }
        private final IBinder bindAll = (holder, data) -> {
            holder.user_name.setText(data.aliasName);
            holder.user_mail.setText(data.userID);
        };
        /**
         * Stays null until getParticipantList first hands over the list; getItemCount reports 0
         * until then, so no bind runs against a null set.
         */
        private List<Participant> localDataSet;

        public ParticipantAdapter() {
        }

        public void participantsAdapter(List<Participant> valueSet) {
            this.localDataSet = valueSet;
        }

        /**
         * Runs each payload that is an IBinder against the row's data and skips any other payload
         * object.
         */
        private void bindViewHolder(ParticipantViewHolder holder, int position, Object[] payloads) {
            Participant data = localDataSet.get(position);
            for (Object o : payloads) {
                if (o instanceof IBinder) ((IBinder) o).run(holder, data);
            }
        }

        @NonNull
        @Override
        public ParticipantViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ParticipantViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_user, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ParticipantViewHolder holder, int position) {
            bindViewHolder(holder, position, new Object[]{bindAll});
        }

        @Override
        public void onBindViewHolder(@NonNull ParticipantViewHolder holder, int position, @NonNull List<Object> payloads) {
            // An empty payload list means a full rebind, so it falls back to bindAll exactly as
            // the two-argument overload does.
            bindViewHolder(holder, position, payloads.size() > 0 ? payloads.toArray() : new Object[]{bindAll});
        }

        @Override
        public int getItemCount() {
            return null != localDataSet ? localDataSet.size() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Every row shares one view type, keyed by the same layout resource that
            // onCreateViewHolder inflates.
            return R.layout.listitem_user;
        }
    }

    private void removeSession(JSONObject json) throws JSONException {
        // json 이 null 일때와, 아닐때의 처리방법 분리
        // status 가 "200" 일때가 정상적으로 삭제, 그 이외의 값에 대해서는 Failed Message 처리
        if (json != null) {
            // A null response shows nothing and leaves the screen as it is; the status is compared
            // as a string, and only "200" counts as success.
            if (json.getString("status").equals("200")) {
                MessageBox.create(this).setMessage(R.string.meetingListDeleteSuccess)
                        .setPositiveButton(R.string.ids_app_ok, (dialog, which) -> {
                            dialog.dismiss();
                            // The success dialog's OK marks the result as RESULT_OK for the caller
                            // before leaving the screen.
                            setResult(Activity.RESULT_OK);
                            onBackPressed();
                        }).show();
            } else {
                MessageBox.create(this).setMessage(R.string.meetingListDeleteFailed)
                        .setPositiveButton(R.string.ids_app_ok, (dialog, which) -> dialog.dismiss()).show();
            }
        }

    }


    /**
     * Runs on a worker thread. It builds a new list there, and the shared list is replaced and the
     * adapter refreshed on the UI thread. A null response leaves the list empty.
     */
    public synchronized void getParticipantList(JSONObject json, Activity a) throws JSONException {
        // json을 통해서 참가자 리스트를 갱신
        List<Participant> fresh = new ArrayList<>();
        if (json != null) {
            // getJSONArray throws when the "participants" key is missing, so the caller's catch
            // runs and nothing is posted to the UI thread.
            JSONArray jsonArray = json.getJSONArray("participants");
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Participant p = new Participant();
                p.aliasName = jsonObject.getString("aliasName");
                p.userID = jsonObject.getString("userID");
                fresh.add(p);
            }
        }
        // The shared list is replaced and the adapter refreshed together on the UI thread.
        a.runOnUiThread(() -> {
            Participants.clear();
            Participants.addAll(fresh);
            // Passing the same list object each time keeps the adapter pointing at Participants
            // after every refresh.
            participantAdapter.participantsAdapter(Participants);
            participantAdapter.notifyDataSetChanged();
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logout.d(tag, "requestCode, resultCode -> " + requestCode + ", " + resultCode);
            // Only resultCode is checked, so any child that returns RESULT_OK, such as
            // HostMeetingActivity, closes this screen and passes RESULT_OK upward.
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK);
                finish();
            }
    }


    @Override
    protected void onResume() {
        super.onResume();
        Logout.d(tag, "onResume()");
        Intent intent = getIntent();
        // On first start this fetch runs alongside the HB.MIA1 fetch from onCreate, and whichever
        // list reaches the UI thread last is the one shown.
        new HBThread("HB.MIA3", () -> {
            try {
                if(visible==View.VISIBLE){
                    getParticipantList(
                            UserBehaviour.getParticipantList(config.getCustomerID().value,
                                    config.getUserID().value, ActivityBehaviour.getStringExtra(intent,"meetingInfo_sessionID","")),
                            MeetingInfoActivity.this);
                }else{
                    getParticipantList(
                            UserBehaviour.getParticipantList4SessionInfo(config.getCustomerID().value,
                                    config.getUserID().value, ActivityBehaviour.getStringExtra(intent,"meetingInfo_sessionID","")),
                            MeetingInfoActivity.this);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logout.d(tag, "onPause()");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(Activity.RESULT_CANCELED);
    }
}
