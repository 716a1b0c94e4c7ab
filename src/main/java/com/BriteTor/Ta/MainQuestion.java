/*
 * Runs the question panel: it shows a list of MainChatItem entries, appends entries delivered as
 * messages 84 (one item) and 85 (a list), and sends the typed text as a user question. listItems
 * lives as long as this object and is shared with the adapter. Items that arrive while the panel
 * is hidden or before its first show are kept and appear on the next show. show() wires the
 * buttons, attaches the text watcher once, binds the list and scrolls it to the end. onReturn
 * trims and sends the input, or turns stats display on or off for two fixed command strings.
 */
package com.BriteTor.Ta;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.BriteTor.Ta.MainSingleton.UserManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainQuestion implements View.OnClickListener {
    private static final String TAG = "MainQuestion";

    private static final int MESSAGE_MAX_LENGTH = 3524;

    private Activity parent_ = null;

    private boolean isShow = false;

    /**
     * Stays true after the first show(), so later shows do not stack more TextWatchers on the same
     * EditText.
     */
    private boolean isWatcherAdded = false;

    /**
     * Created once on listItems and never cleared by hide(), so it keeps working across hide and
     * show cycles.
     */
    private QuestionAdapter questionAdapter = null;
    private ArrayList<MainChatItem> listItems = new ArrayList<MainChatItem>();
    private ListView listViewQuestion = null;

    public MainQuestion(Activity context) {
        super();
        this.parent_ = context;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.main_question_return) {
            onReturn();
        } else if (v.getId() == R.id.main_question_close) {
            hide();
        }
    }

    public synchronized boolean isShow() {
        return isShow;
    }

    private synchronized void setShow(boolean isShow) {
        this.isShow = isShow;
    }

    public void receiveMessage(Message message) {
        // The payload in obj is cast without a check: a single MainChatItem for 84 and a List of
        // them for 85.
        if (message.what == 84) {
            MainChatItem item = (MainChatItem) message.obj;
            appendChatItem(item);
        } else if (message.what == 85) {
            List<MainChatItem> list = (List<MainChatItem>)message.obj;
            appendChatItemList(list);
        }
    }

    // 질문보내기 화면 표시
    public synchronized void show() {
        setShow(true);

        FrameLayout framelayout = parent_.findViewById(R.id.main_contents_question);
        framelayout.setVisibility(View.VISIBLE);

        ImageButton imageButtonReturn = parent_.findViewById(R.id.main_question_return);
        imageButtonReturn.setOnClickListener(this);

        ImageButton imageButtonClose = parent_.findViewById(R.id.main_question_close);
        imageButtonClose.setOnClickListener(this);

        // EditText 변화 이벤트 처리
        EditText editInput = parent_.findViewById(R.id.main_question_edit_input);
        // Added on the first show only, so the EditText keeps a single watcher.
        if (!isWatcherAdded) {
            isWatcherAdded = true;
        editInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Only swaps the send icon, green when there is text and gray when the field is empty;
            // onReturn does its own empty check, so the icon never blocks sending.
            @Override
            public void afterTextChanged(Editable s) {
                // 조건 검사 : 내용이 있어야 채팅 내용을 보낼 수 있음
                ImageButton button = parent_.findViewById(R.id.main_question_return);

                String strMessage = s.toString();
                if (strMessage.length() > 0) {
                    button.setImageResource(R.drawable.ic_message_send_green);
                } else {
                    button.setImageResource(R.drawable.ic_message_send_gray);
                }
            }
        });
        }

        // 리스트 Adapater, Listview 설정
        if (questionAdapter == null) {
            questionAdapter = new QuestionAdapter(parent_, R.layout.main_chat_item, listItems);
        }

        if (listViewQuestion == null) {
            listViewQuestion = parent_.findViewById(R.id.main_question_list);
        }

        // The adapter is set again on every show, even when this ListView already has it.
        listViewQuestion.setAdapter(questionAdapter);

        // 가장 최근 리스트만 보여주도록
        listViewQuestion.setSelection(listItems.size());

        TextView textTitle = parent_.findViewById(R.id.main_question_title);
        // The count is the size of UserManager's map alone, so unlike the participants panel the
        // local user is not added to it.
        String strTitle = parent_.getString(R.string.ids_question_title) + "  (" +
                parent_.getString(R.string.ids_question_participants) + " : " + UserManager.getInstance().mUserMap.size()+ ")";

        textTitle.setText(strTitle);

    }

    public synchronized void hide() {
        setShow(false);

        FrameLayout framelayout = parent_.findViewById(R.id.main_contents_question);
        framelayout.setVisibility(View.GONE);
    }

    //--------------------------------- Revise Item Layout method -------------------------------------
    private ViewHolder createViewHolder(View v) {
        ViewHolder holder = new ViewHolder();
        holder.txtMessage = v.findViewById(R.id.main_chat_item_text);
        holder.content = v.findViewById(R.id.main_chat_item_layout);
        holder.contentWithBG = v.findViewById(R.id.main_chat_item_background);
        holder.txtInfo = v.findViewById(R.id.main_chat_item_info);
        return holder;
    }

    /**
     * Forces every row to the left. addRule with 0 clears ALIGN_PARENT_RIGHT before
     * ALIGN_PARENT_LEFT is added, so a row never holds both rules. The info line also gets
     * colorPrimary3.
     */
    private void setAlignment(ViewHolder holder) {
        LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams)holder.contentWithBG.getLayoutParams();
        lp1.gravity = Gravity.LEFT;
        holder.contentWithBG.setLayoutParams(lp1);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)holder.content.getLayoutParams();
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        holder.content.setLayoutParams(lp);

        LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams)holder.txtMessage.getLayoutParams();
        lp2.gravity = Gravity.LEFT;
        holder.txtMessage.setLayoutParams(lp2);

        LinearLayout.LayoutParams lp3 = (LinearLayout.LayoutParams)holder.txtInfo.getLayoutParams();
        lp3.gravity = Gravity.LEFT;
        holder.txtInfo.setLayoutParams(lp3);
        holder.txtInfo.setTextColor(ContextCompat.getColor(parent_, R.color.colorPrimary3));
    }

    /**
     * A null item is ignored. When an adapter exists the item goes through it so the ListView is
     * told about the change. Otherwise it goes straight into listItems and shows up once show()
     * builds the adapter. Selecting position listItems.size() scrolls to the newest row.
     */
    public void appendChatItem(MainChatItem item) {
        if (item == null) {
            return;
        }

        if (questionAdapter != null) {
            questionAdapter.add(item);
            if (listViewQuestion != null) {
                listViewQuestion.setSelection(listItems.size());
            }
        } else {
            listItems.add(item);
        }
    }

    /**
     * Works like appendChatItem but for a whole list; a null list is ignored, and the scroll to
     * the end happens once after all items are added.
     */
    public void appendChatItemList(List<MainChatItem> list) {
        if (list == null) {
            return;
        }

        if (questionAdapter != null) {
            questionAdapter.addAll(list);
            if (listViewQuestion != null) {
                listViewQuestion.setSelection(listItems.size());
            }
        } else {
            listItems.addAll(list);
        }
    }

    private class QuestionAdapter extends ArrayAdapter<MainChatItem> {

        private ArrayList<MainChatItem> items;
        private int resourceID;

        private Calendar currentDay;

        public QuestionAdapter(Context context, int rid, ArrayList<MainChatItem> listItems) {

            super(context, rid, listItems);
            items = listItems;
            resourceID = rid;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // Rows come from getItem, which reads the list the adapter was built on, that is
            // listItems.
            MainChatItem item = getItem(position);

            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater i = (LayoutInflater)(parent_.getSystemService(inflater));

            if (v == null) {
                ViewHolder holder;
                // The layout inflated here is always main_chat_item, not the resourceID given to
                // the constructor.
                v = i.inflate(R.layout.main_chat_item, null);
                holder = createViewHolder(v);
                v.setTag(holder);
            }
            ViewHolder holder = (ViewHolder)v.getTag();

            if (item == null)
                return v;

            setAlignment(holder);
            holder.txtMessage.setText(item.mszChat);
            // Fields are joined without zero padding, so a time with hour 9, minute 5 and second 3
            // reads "9:5:3".
            holder.txtInfo.setText((int) item.mszTime.wYear + "/" + (int) item.mszTime.wMonth + "/" + (int) item.mszTime.wDay + " " +
                                       (int) item.mszTime.wHour + ":" + (int) item.mszTime.wMinute + ":" + (int) item.mszTime.wSecond);

            return v;
        }
    }

    private class ViewHolder {
        public TextView txtMessage;

        public LinearLayout content;

        public LinearLayout contentWithBG;
        public TextView txtInfo;
    }

    /**
     * Empty input is ignored, and longer input is cut to MESSAGE_MAX_LENGTH characters, so 4000
     * typed characters send the first 3524. The two stats commands are matched without regard to
     * case and post message 6 with true or false. They are not sent and the input box is not
     * cleared. Any other text clears the box and is sent as a question with 0 as the second
     * argument.
     */
    private void onReturn() {
        EditText editInput = parent_.findViewById(R.id.main_question_edit_input);

        String strMessage = editInput.getText().toString();
        if (strMessage.length() < 1)
            return;

        if (strMessage.length() > MESSAGE_MAX_LENGTH) {
            strMessage = strMessage.substring(0, MESSAGE_MAX_LENGTH);
        }


        if (strMessage.compareToIgnoreCase("/stats on/") == 0) {
            Main.getInstance().postMessage(6, true);
        } else if (strMessage.compareToIgnoreCase("/stats off/") == 0) {
            Main.getInstance().postMessage(6, false);
        } else {
            editInput.setText("");

            Main.getInstance().sendMessageSubUserQuestion(strMessage, 0);
        }
    }
}
