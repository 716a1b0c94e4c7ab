/*
 * Shows a poll loaded from a content file, lets the user check items and send one response, and
 * tallies the responses of all participants. initialize loads the poll, builds one PollItem per
 * label, restores saved state with readPollData, then inflates the rows and updates counts and
 * buttons. Responses, whether local or received, go into pollResult_ with one entry per user ID.
 * Host controls end or reset the poll; they are applied here and, when started locally, sent to
 * peers. The open flag and the responses are saved to a side file so a reload restores them.
 */
package com.BriteTor.Ta;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.BriteTor.Ta.MainSingleton.PollingManager;
import com.BriteTor.Ta.MainSingleton.SharingManager;
import com.BriteTor.Ta.Threading.UiBehaviour;
import com.BriteTor.Ta.Utils.Logout;
import com.BriteTor.Ta.Utils.MessageBox;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Polling 콘텐츠 표시를 위한 View 클래스.
 */
public class TFXPollingView extends TFXContentBaseView
        implements PollingManager.TFXPollingReceiver {

    private static final String TAG = "TFXPollingView";

    /**
     * Poll 아이템 표시를 위해 각 아이템별 필요한 요소들을 모아놓은 모델
     */
    private class PollItem {
        /**
         * The view fields are set by makeView and stay null before it runs, so every use checks
         * them.
         */
        TextView labelView;
        TextView resultView;
        ImageButton checkBtn;

        /**
         * result holds the shown count, or null while counts are hidden; check is this user's
         * selection.
         */
        public String label;
        public String result;
        public boolean check;
    }

    /**
     * Created on the first Detail click and reused after that.
     */
    private TFXPollingDetailDialog pollingDetailDialog_ = null;

    private TFXPollContent poll_;
    /**
     * True while the poll takes responses; saved as the first byte of the poll data file.
     */
    private boolean enablePoll_;
    /**
     * True once this user's response is sent or restored; it is written only inside setVoted's
     * dispatched body.
     */
    private boolean voted_;
    /**
     * Elapsed-realtime mark of load or last reset; reply times are measured from it.
     */
    private long loadTime_;
    private ArrayList<PollItem> pollItems_;

    /**
     * The detail dialog is handed this same list, so entries added here show up there.
     */
    private ArrayList<TFXPollData> pollResult_ = new ArrayList<>();

    /**
     * 아이템 선택 상태 초기화
     * @param exceptID: 초기화 제외 아이템 ID
     */
    private void clearCheckStatus(int exceptID) {
        if (pollItems_ == null) {
            return;
        }

        // exceptID is an index into pollItems_; -1 matches no index, so every check is cleared.
        int index = 0;
        for (PollItem pollItem: pollItems_) {
            if (exceptID == index) {
                ++index;
                continue;
            }

            pollItem.check = false;
            ++index;
        }
    }

    /**
     * 아이템 선택 상태 표시
     */
    private void refreshCheckStatus() {
        if (pollItems_ == null) {
            return;
        }

        // 아이템별 Check 상태를 업데이트해준다.
        for (final PollItem pollItem : pollItems_) {
            if (pollItem.checkBtn != null) {
                pollItem.checkBtn.setSelected(pollItem.check);
            }
        }
    }

    /**
     * 폴링 결과를 표시한다.
     */
    private void refreshPollResult() {
        if (pollResult_ == null) {
            return;
        }

        new UiBehaviour() {
            @Override
            public void run() {
                // Seven slots match the seven flags a response holds. totalCounts sums selections,
                // not voters, e.g. responses [O,-], [O,O], [-,O] give counts 2 and 2 and a total
                // of 4.
                long[] counts = new long[7];
                long totalCounts = 0;

                for (TFXPollData pollData : pollResult_) {
                    for (int i = 0; i < 7; ++i) {
                        if (pollData.getItem(i)) {
                            ++totalCounts;
                            ++counts[i];
                        }
                    }
                }

                for (int i = 0; i < pollItems_.size() && i < 7; ++i) {
                    PollItem pollItem = pollItems_.get(i);

                    // Counts stay hidden while nothing is chosen, and a non-host sees them only
                    // after voting or once the poll is closed.
                    if (totalCounts == 0) {
                        pollItem.result = null;
                    } else {
                        if (!Main.getInstance().getSessionInfo().enableShareControl(0L) &&
                                enablePoll_ && !voted_) {
                            pollItem.result = null;
                        } else {
                            pollItem.result = String.format(Locale.getDefault(), "%d", counts[i]);
                        }
                    }

                    if (pollItem.resultView != null) {
                        pollItem.resultView.setText(pollItem.result);
                    }

                    Logout.d(TAG, "refreshPollResult() pollItem.result = " + pollItem.result);

                    // 아이템별 Check 상태 컨트롤
                    if (pollItem.checkBtn != null) {
                        pollItem.checkBtn.setSelected(pollItem.check);
                        // Check buttons take clicks only while the poll is open and this user has
                        // not voted.
                        pollItem.checkBtn.setEnabled(enablePoll_ && !voted_);
                    }
                }
            }
        }.dispatch();
    }

    public TFXPollingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        clearCheckStatus(-1);
        // Attaches the layout to this view; makeView later fills its item list.
        LayoutInflater.from(getContext()).inflate(R.layout.polling_content_view, this, true);
    }

    public TFXPollingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TFXPollingView(Context context) {
        this(context, null, 0);
    }

    private View.OnClickListener buttonClickListener_ = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.polling_content_view_end_btn) {
                onClickPollEnd();
            } else if (v.getId() == R.id.polling_content_view_retry_btn) {
                onClickPollRetry();
            } else if (v.getId() == R.id.polling_content_view_detail_btn) {
                onClickPollDetail();
            } else if (v.getId() == R.id.polling_content_view_response_btn) {
                onClickPollResponse();
            }
        }
    };

    /**
     * Needs poll_ and pollItems_ from initialize, and stores each row's views in its PollItem so
     * later refreshes can update them.
     */
    private void makeView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        ((TextView) findViewById(R.id.polling_content_view_title)).setText(poll_.title());

        LinearLayout itemListView = (LinearLayout) findViewById(R.id.polling_content_view_item_list);
        itemListView.removeAllViews();

        // 콘텐츠 내 아이템들 추가
        int index = 0;
        for (PollItem pollItem : pollItems_) {
            View itemView = inflater.inflate(R.layout.polling_content_view_item, null);
            if (itemView == null) {
                break;
            }

            // Equal weight 1.0 shares the list's space evenly among the rows.
            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F);

            itemView.setLayoutParams(lp);

            // 투표 결과 표시용 텍스트뷰
            TextView resultTextView = itemView.findViewById(R.id.polling_content_view_item_result);
            pollItem.resultView = resultTextView;

            // 아이템의 항목명 표시
            AutoResizeTextView labelView = (AutoResizeTextView) itemView.findViewById(R.id.polling_content_view_item_label);
            if (labelView != null) {
                labelView.setText(pollItem.label);
                labelView.setMinTextSize(20);

                pollItem.labelView = labelView;
            }

            // 아이템별 Check 상태 컨트롤
            ImageButton checkBtn = (ImageButton) itemView.findViewById(R.id.polling_content_view_item_select);
            pollItem.checkBtn = checkBtn;
            if (checkBtn != null) {
                // The row index is kept in the tag so the click listener can find its PollItem.
                checkBtn.setTag(index);
                final View.OnClickListener onClickListener = new View.OnClickListener() {
                    public void onClick(View v) {
                        int index = (Integer) v.getTag();

                        if (index < 0) {
                            return;
                        }

                        if (index > pollItems_.size()) {
                            return;
                        }

                        PollItem pollItem = pollItems_.get(index);
                        if (pollItem != null) {
                            pollItem.check = !pollItem.check;
                        }

                        // 단일 응답 투표면 1개 선택만 가능하도록 한다.
                        if (!poll_.multipleAnswer()) {
                            // With a single answer, a click toggles that item and clears the rest:
                            // from [O,-,-], clicking item 2 gives [-,-,O], and clicking a checked
                            // item leaves none checked.
                            clearCheckStatus(index);
                        }

                        refreshCheckStatus();
                    }
                };

                checkBtn.setOnClickListener(onClickListener);
            }

            itemView.setVisibility(View.VISIBLE);
            itemListView.addView(itemView);

            ++index;
        }

        Button btnEnd = (Button) findViewById(R.id.polling_content_view_end_btn);
        btnEnd.setOnClickListener(buttonClickListener_);

        Button btnRetry = (Button) findViewById(R.id.polling_content_view_retry_btn);
        btnRetry.setOnClickListener(buttonClickListener_);

        Button btnDetail = (Button) findViewById(R.id.polling_content_view_detail_btn);
        btnDetail.setOnClickListener(buttonClickListener_);

        Button response = (Button) findViewById(R.id.polling_content_view_response_btn);
        response.setOnClickListener(buttonClickListener_);
    }

    @Override
    public boolean initialize(long contentID, long fileID) {
        super.initialize(contentID, fileID);

        boolean loaded = false;

        // Builds only if the content manager knows this content ID; otherwise returns false and
        // nothing is built.
        if (SharingManager.getInstance().getContentManager().getContentByID(contentID) != null) {
            poll_ = TFXPollContent.pollFromFile(ContentManager.getContentFilePath(contentID, fileID, false));
            loadTime_ = SystemClock.elapsedRealtime();
            enablePoll_ = true;
            // Order matters: the items must exist before readPollData restores this user's checks,
            // and makeView needs both poll_ and the items. enablePoll_ is set to true first, and a
            // saved flag overwrites it.
            makePollItems(false);
            readPollData();

            makeView();
            refreshPollResult();
            updateShowButton();

            loaded = true;
        }

        return loaded;
    }

    /**
     * 투표 관련 버튼들 노출/활성/비활성 처리.
     */
    private void updateShowButton()
    {
        new UiBehaviour() {
            @Override
            public void run() {
                // Host authority decides whether End, Retry and Detail are shown; Response depends
                // only on the open and voted state.
                boolean hostAuthority = Main.getInstance().getSessionInfo().enableShareControl(0L);
                Button button = null;

                // 'End'
                button = findViewById(R.id.polling_content_view_end_btn);
                button.setVisibility(hostAuthority ? View.VISIBLE : View.GONE);
                button.setEnabled(enablePoll_);

                // Retry
                button = findViewById(R.id.polling_content_view_retry_btn);
                button.setVisibility(hostAuthority ? View.VISIBLE : View.GONE);

                // Detail
                button = findViewById(R.id.polling_content_view_detail_btn);
                button.setVisibility(hostAuthority ? View.VISIBLE : View.GONE);

                // Response
                button = findViewById(R.id.polling_content_view_response_btn);
                // INVISIBLE rather than GONE keeps the button's space in the layout.
                button.setVisibility((enablePoll_ && !voted_) ? View.VISIBLE : View.INVISIBLE);
            }
        }.dispatch();
    }

    /**
     * Keeps one record per user: a newer response with the same user ID replaces the old one in
     * its place, and any other is appended.
     */
    private void addPollData(TFXPollData pollData) {
        if (pollResult_ == null) {
            pollResult_ = new ArrayList<>();
        }

        for (int i = 0; i < pollResult_.size(); ++i) {
            if (pollResult_.get(i).userID().compareTo(pollData.userID()) == 0) {
                pollResult_.set(i, pollData);
                return;
            }
        }

        pollResult_.add(pollData);
    }

    /**
     * When sendData is true, peers get command 3 with the new open state. The state is saved
     * before the refresh, so a reload sees the same flag.
     */
    private void setEnablePoll(byte fromUserID, boolean enablePoll, boolean sendData) {
        if (poll_ == null) {
            return;
        }

        enablePoll_ = enablePoll;
        if (sendData) {
            Main.getInstance().sendMessageSubContentPollControl(0L, fromUserID,
                    (byte) 3, enablePoll_);
        }
        savePollData();

        refreshPollResult();
        updateShowButton();
    }

    public void savePollData() {
        // File layout: one byte for the open flag (1 or 0), then each response's makeSaveData
        // bytes in list order; readPollData reads the same layout.
        String fileName = ContentManager.getContentFilePath(contentID(), fileID(), (byte) 2);

        Functions.MakeFolder(ContentManager.getContentPath(contentID()));
        Functions.DeleteFile(fileName);

        // Any failure is swallowed, which leaves the old file already deleted and the in-memory
        // state unchanged.
        try {
            FileOutputStream output = new FileOutputStream(new File(fileName));

            try {
                output.write((byte) (enablePoll_ ? 1 : 0));

                if (pollResult_ != null) {
                    for (TFXPollData pollData : pollResult_) {
                        output.write(pollData.makeSaveData());
                    }
                }
            } finally {
                output.close();
            }
        } catch (Exception e) {
        }
    }

    private void readPollData() {
        // Starts from an empty list, so the file replaces what is held rather than adding to it.
        if (pollResult_ != null) {
            pollResult_.clear();
        }

        // With no file, the method returns before restoring a vote, which leaves enablePoll_ as
        // the caller set it.
        String fileName = ContentManager.getContentFilePath(contentID(), fileID(), (byte) 2);

        try {
            byte[] buffer = Functions.readFile(fileName);

            ByteBuffer byteBuffer = new ByteBuffer(buffer);
            // Each pass reads a flag byte, then reads records until TFXPollData.create returns
            // null; passes repeat while bytes remain, and the last flag read wins.
            do {
                enablePoll_ = (byteBuffer.GetByte() != 0);

                do {
                    TFXPollData pollData = TFXPollData.create(byteBuffer);
                    if (pollData == null) {
                        break;
                    }

                    addPollData(pollData);
                } while (true);
            } while (byteBuffer.getLeftReadBufferLength() != 0);
        } catch (FileNotFoundException e) {
            // pollData file is not exist.
            return;
        }
        catch (Exception e) {
        }

        if (pollResult_ == null || pollItems_ == null) {
            return;
        }

        int iIdx = 0;
        // A saved record with this user's ID has its item flags copied back into the checks in
        // order, and the view is marked as voted.
        for (TFXPollData pollData : pollResult_) {
            if (pollData.userID().compareTo(Main.getInstance().getSessionInfo().myID()) == 0) {
                for (PollItem pollItem : pollItems_) {
                    pollItem.check = pollData.getItem(iIdx++);
                }

                setVoted(true);
                break;
            }
        }

    }

    private void deletePollData() {
        String fileName = ContentManager.getContentFilePath(contentID(), fileID(), (byte) 2);

        Functions.DeleteFile(fileName);
    }

    /**
     * 모든 항목들 중에 선택(check)된 항목이 있는지 여부 반환
     * @return 선택 여부
     */
    private boolean isChecking() {
        int checkCount = 0;

        for (PollItem pollItem : pollItems_) {
            if (pollItem.check) {
                ++checkCount;
            }
        }

        return checkCount > 0;
    }

    private TFXPollData makePollData(long elapseTime) {
        // Holds exactly seven flags, and those past the poll's item count stay false; the reply
        // time is in milliseconds since loadTime_.
        boolean[] items = new boolean[7];

        int index = 0;
        for (PollItem pollItem : pollItems_) {
            items[index++] = pollItem.check;
        }

        TFXPollData pollData = TFXPollData.createPollData(
                Main.getInstance().getSessionInfo().myID(),
                Main.getInstance().getSessionInfo().myName(),
                elapseTime, items);

        return pollData;
    }

    /**
     * Synchronized on this view; rebuilds the items from poll_'s labels with no checks and no
     * results, and update true also refreshes the counts.
     */
    private synchronized void makePollItems(boolean update) {

        if (pollItems_ == null) {
            pollItems_ = new ArrayList<>();
        } else {
            pollItems_.clear();
        }

        PollItem pollItem = null;

        for (String label : poll_.items()) {
            pollItem = new PollItem();
            pollItem.label = label;
            pollItem.result = null;
            pollItem.check = false;

            Log.d(TAG, "makePollItems() item = " + label);

            pollItems_.add(pollItem);
        }

        if (update) {
            refreshPollResult();
        }
    }

    /**
     * 이미 투표한 상태로 설정/해제
     * @param voted: 설정/해제 여부
     */
    private void setVoted(final boolean voted) {
        new UiBehaviour() {
            @Override
            public void run() {
                // Check buttons follow only voted here; refreshPollResult also takes enablePoll_
                // into account.
                for (int i = 0; i < pollItems_.size() && i < 7; ++i) {
                    PollItem pollItem = pollItems_.get(i);
                    // 아이템별 Check 상태 컨트롤
                    if (pollItem.checkBtn != null) {
                        pollItem.checkBtn.setEnabled(!voted);
                    }
                }

                ((Button) findViewById(R.id.polling_content_view_response_btn))
                        .setVisibility(voted ? View.INVISIBLE : View.VISIBLE);

                // Set last inside the dispatched body, so voted_ changes only when this body runs.
                voted_ = voted;
            }
        }.dispatch();
    }

    private void onClickPollEnd() {
        // Only a host may end the poll.
        if (!Main.getInstance().getSessionInfo().enableShareControl(0L)) {
            return;
        }

        // Clears voted, then closes the poll, saves it and sends command 3 so that peers close it
        // too.
        setVoted(false);
        setEnablePoll((byte) 1, false, true);
    }

    /**
     * Wipes the saved file, the checks and the responses, restarts the reply timer and reopens the
     * poll; setEnablePoll then writes a new file that holds only the open flag. A reset received
     * from a peer passes sendData false, so it is not sent back out.
     */
    private void resetPoll(byte fromUserID, boolean sendData) {
        deletePollData();

        clearCheckStatus(-1);
        if (pollResult_ != null) {
            pollResult_.clear();
        }

        loadTime_ = SystemClock.elapsedRealtime();

        setVoted(false);
        setEnablePoll(fromUserID, true, false);
        refreshCheckStatus();

        if (sendData) {
            Main.getInstance().sendMessageSubContentPollControl(0L, fromUserID,
                    (byte) 2, enablePoll_);
        }
    }

    private void onClickPollRetry() {
        if (!Main.getInstance().getSessionInfo().enableShareControl(0L)) {
            return;
        }

        // Asks for confirmation first; only OK resets the poll and sends command 2.
        new AlertDialog.Builder(getContext())
                .setTitle(getContext().getString(R.string.ids_polling_0002))
                .setPositiveButton(getContext().getString(R.string.ids_app_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resetPoll((byte) 1, true);
                    }
                })
                .setNegativeButton(getContext().getString(R.string.ids_app_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // NOP.
                    }
                })
                .show();
    }

    private void onClickPollDetail()
    {
        if (pollingDetailDialog_ == null) {
            pollingDetailDialog_ = new TFXPollingDetailDialog(getContext());
        }

        // Passes the live pollResult_ list, so the dialog's refresh button shows responses that
        // arrive while it is open.
        pollingDetailDialog_.setData(poll_.anonymous(), poll_.items().size(), pollResult_);
        pollingDetailDialog_.show();
    }

    private void onClickPollResponse() {
        // A response needs at least one checked item; otherwise a message box is shown and nothing
        // is sent.
        if (isChecking()) {
            long elapseTime = SystemClock.elapsedRealtime() - loadTime_;
            TFXPollData pollData = makePollData(elapseTime);
            // Added locally before sending so the counts include this user's response at once.
            addPollData(pollData);

            // 투표 결과 전송
            Main.getInstance().sendMessageSubContentsPollData(0L,
                    (byte) 1, true, pollData);

            setVoted(true);
            refreshPollResult();
        } else {
            MessageBox.create(getContext())
                    .setMessage(R.string.ids_polling_0001)
                    .setPositiveButton(R.string.ids_app_ok, null).show();
        }
    }

    @Override
    public void onReceivePollData(long contentID, TFXPollData recvData) {
        if (recvData == null) {
            return;
        }

        // Merged by user ID, so a resent response replaces the earlier one.
        addPollData(recvData);
        refreshPollResult();
    }

    @Override
    public void onReceivePollControl(long contentID, final byte cmd, byte fromUserID) {
        if (poll_ == null) {
            return;
        }

        new UiBehaviour() {
            @Override
            public void run() {
                // Command 2 resets the poll and 3 closes it, neither of them resent; 1 and unknown
                // commands do nothing.
                switch(cmd) {
                    default:
                        break;

                    case 1:
                        break;

                    case 2:
                        resetPoll((byte) 1, false);
                        break;

                    case 3:
                        setEnablePoll((byte) 1, false, false);
                        break;
                }
            }
        }.dispatch();

    }

    public void onChangeAuthority() {
        // Recomputes button visibility from the current host authority.
        updateShowButton();
    }
}
