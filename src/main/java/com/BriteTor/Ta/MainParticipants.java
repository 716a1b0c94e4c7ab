/*
 * Runs the participants panel: it fills a list with the local user followed by every user in
 * UserManager's map, keeps that list current as join, leave and refresh messages arrive, and
 * offers buttons to request the moderator or presenter role. show() must come first, because it
 * builds the adapter that receiveMessage, onUserJoin and onUserLeave work on, and hide() drops
 * that adapter again. The two request buttons are enabled by updateAuthorityButtonStatus using
 * mostly the same session checks that onClickRequestPermission applies when one is tapped. A tap
 * either sends the role request at once or opens a dialog asking another user for permission.
 */
package com.BriteTor.Ta;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.BriteTor.Ta.Behaviour.UserBehaviour;
import com.BriteTor.Ta.MainSingleton.UserManager;
import com.BriteTor.Ta.Utils.MessageBox;

import java.util.ArrayList;

public class MainParticipants implements View.OnClickListener {
    private static final String TAG = "MainParticipants";
    private FragmentActivity parent_;
    private LinearLayout mllUserList = null;

    /**
     * Read by refreshUserList, so messages that arrive while the panel is hidden do not rebuild
     * the list.
     */
    private boolean mIsShow = false;

    /**
     * Both stay null until show() and are set back to null by hide(); onUserJoin and onUserLeave
     * use the null adapter as their sign to do nothing.
     */
    private TFUserAdapter m_adapter = null;
    private ArrayList<TUser> m_listItems = null;

    public MainParticipants(FragmentActivity activity) {
        super();
        parent_ = activity;
    }

    @Override
    public void onClick(View view) {
        // The byte passed for each request button is also the role code sent to the server: 1 for
        // moderator, 2 for presenter.
        if (view.getId() == R.id.main_participants_close) {
            hide();
        } else if (view.getId() == R.id.main_participants_request_moderator) {
            onClickRequestPermission((byte)1);
        } else if (view.getId() == R.id.main_participants_request_presenter) {
            onClickRequestPermission((byte)2);
        }
    }

    /**
     * what 18 rebuilds the whole list, while 1000 and 1001 carry the TUser in obj and cast it
     * without any check.
     */
    public void receiveMessage(Message message) {
        // 사용자 정보
        if (message.what == 18) {
            refreshUserList();
        } else if (message.what == 1000) {
            TUser user = (TUser) message.obj;
            onUserJoin(user);
        } else if (message.what == 1001) {
            TUser user = (TUser) message.obj;
            onUserLeave(user);
        }
    }

    public synchronized boolean isShow(){ return mIsShow;}
    public synchronized void setShow(boolean value) {
        mIsShow = value;
    }

    /**
     * Rebuilds the list from scratch with the local user at index 0, so the title count includes
     * this user: three entries in the map give a title ending in " 4". The map is copied while its
     * own lock is held, so the copy is not read mid-change. A new adapter replaces the old one on
     * every call.
     */
    private synchronized void loadUserList() {
        m_listItems = new ArrayList<TUser>();
        m_listItems.add(Main.getInstance().getSessionInfo().myInfo);
        synchronized (UserManager.getInstance().mUserMap) {
            m_listItems.addAll(UserManager.getInstance().mUserMap.values());
        }

        TextView textTitle = parent_.findViewById(R.id.main_participants_title);
        String title = parent_.getString(R.string.ids_participants_title) + " " + m_listItems.size();
        textTitle.setText(title);

        m_adapter = new TFUserAdapter(parent_, R.layout.main_user_list_item, m_listItems);
        ListView listView = parent_.findViewById(R.id.main_participants_list);
        listView.setAdapter(m_adapter);
    }

    /**
     * Makes the panel visible before loading the list, because loadUserList looks up the title and
     * list views in the activity. It ends with refresh() so the request buttons match the current
     * session state.
     */
    public synchronized void show() {
        setShow(true);
        FrameLayout framelayout = parent_.findViewById(R.id.main_contents_participants);
        framelayout.setVisibility(View.VISIBLE);
        framelayout.bringToFront();
        parent_.findViewById(R.id.main_participants_request_layout).setVisibility(View.VISIBLE);
        parent_.findViewById(R.id.main_participants_request_moderator).setOnClickListener(this);
        parent_.findViewById(R.id.main_participants_request_presenter).setOnClickListener(this);

        ImageButton imageButton = parent_.findViewById(R.id.main_participants_close);
        imageButton.setOnClickListener(this);

        loadUserList();

        refresh();
    }

    /**
     * Setting the adapter and list to null makes later join and leave messages return early until
     * the next show().
     */
    public synchronized void hide() {
        setShow(false);
        ((FrameLayout)parent_.findViewById(R.id.main_contents_participants)).setVisibility(View.GONE);

        m_adapter = null;
        m_listItems = null;
    }

    /**
     * Does nothing while the panel is hidden; otherwise it rebuilds the list and adapter and then
     * updates the buttons.
     */
    public synchronized void refreshUserList() {
        if (!mIsShow)
            return;

        loadUserList();

        refresh();
    }

    /**
     * Unlike its callers this is not synchronized; a null adapter just skips the list update, and
     * the button states are still recalculated.
     */
    public void refresh() {
        if (m_adapter != null) {
            m_adapter.notifyDataSetChanged();
        }

        updateAuthorityButtonStatus();
    }

    /**
     * The user is added to the current adapter, and then refreshUserList rebuilds the list from
     * the map with a fresh adapter. The shown result therefore follows UserManager's map.
     */
    public synchronized void onUserJoin(TUser user) {
        if (m_adapter == null)
            return;

        m_adapter.add(user);

        refreshUserList();
    }

    public synchronized void onUserLeave(TUser user) {
        if (m_adapter == null)
            return;

        m_adapter.remove(user);

        refreshUserList();
    }

    /**
     * Moderator path (1): stop if this user is already moderator or is not a normal user. With
     * free authority or canProcessAuth(0), send the request with our own code and post message 90.
     * Otherwise, if calls are disabled or there is no supremacy user key, nothing happens. If
     * neither holds, a dialog asks to send a call-permission request to that key's user.
     */
    public void onClickRequestPermission(byte nAuthority) {
       if (nAuthority == 1) {
           // do nothing when i am a current moderator
           if (Main.getInstance().getSessionInfo().isModerator(0)) {
               return;
           }
           if (!UserManager.getInstance().isNormalUser(0)) {
               return;
           }

           // I have authority to take over permission
           if (Main.getInstance().getSessionInfo().isFreeAuthority() || UserManager.getInstance().canProcessAuth(0)) {
               Main.getInstance().sendUserSubAuthorityRequest(Main.getInstance().getSessionInfo().myCode(), nAuthority);
               Main.getInstance().postMessage(90);
           } else {
               if (!Main.getInstance().getSessionInfo().enableCall || Main.getInstance().getSessionInfo().supremacyUserKey() == 0)
                   return;

               String message = Main.getInstance().getString(R.string.ids_app_0304,
                       UserManager.getInstance().getUserName(Main.getInstance().getSessionInfo().supremacyUserKey()));

               // Only the positive button sends anything; Cancel just closes the dialog.
               AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(parent_)
                       .setMessage(message)
                       .setPositiveButton(Main.getInstance().getString(R.string.ids_app_ok), new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                               // The role byte 1 here matches the moderator button's code.
                               Main.getInstance().sendMessageSubCallPermission(Main.getInstance().getSessionInfo().supremacyUserKey(),(byte)1);

                           }
                       })
                       .setNegativeButton(Main.getInstance().getString(R.string.ids_app_cancel), new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {

                           }
                       });

               alertDlgBuilder.show();
           }
       }
       else if (nAuthority == 2) {
           // do nothing when i am a current presenter
           if (Main.getInstance().getSessionInfo().isPresenter(0)) {
               return;
           }
           if (!UserManager.getInstance().isNormalUser(0)) {
               return;
           }

           // I have authority to take over permission
           if (Main.getInstance().getSessionInfo().isFreeAuthority() || UserManager.getInstance().canProcessAuth(0) || Main.getInstance().getSessionInfo().isModerator(0)) {
               Main.getInstance().sendUserSubAuthorityRequest(Main.getInstance().getSessionInfo().myCode(), nAuthority);
               Main.getInstance().postMessage(90);
           } else {
               if (!Main.getInstance().getSessionInfo().enableCall || Main.getInstance().getSessionInfo().supremacyUserKey() == 0)
                   return;

               String message = Main.getInstance().getString(R.string.ids_app_0314,
                       UserManager.getInstance().getUserName(Main.getInstance().getSessionInfo().supremacyUserKey()));

               AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(parent_)
                       .setMessage(message)
                       .setPositiveButton(Main.getInstance().getString(R.string.ids_app_ok), new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                               // The role byte 2 here matches the presenter button's code.
                               Main.getInstance().sendMessageSubCallPermission(Main.getInstance().getSessionInfo().supremacyUserKey(),(byte)2);
                           }
                       })
                       .setNegativeButton(Main.getInstance().getString(R.string.ids_app_cancel), new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {

                           }
                       });

               alertDlgBuilder.show();
           }
       }
    }

    /**
     * Returns quietly if the view is missing. Besides toggling enabled, it sets the colour:
     * colorAchromatic5 when enabled, colorAchromatic3 when disabled.
     */
    private void setEnablePresenterButton(boolean enable) {
        TextView textView = parent_.findViewById(R.id.main_participants_request_presenter);
        if (textView == null)
            return;

        textView.setEnabled(enable);

        if (enable) {
            textView.setTextColor(ContextCompat.getColor(parent_, R.color.colorAchromatic5));
        } else {
            textView.setTextColor(ContextCompat.getColor(parent_, R.color.colorAchromatic3));
        }
    }

    private void setEnableModeratorButton(boolean enable) {
        TextView textView = parent_.findViewById(R.id.main_participants_request_moderator);
        if (textView == null)
            return;

        textView.setEnabled(enable);

        if (enable) {
            textView.setTextColor(ContextCompat.getColor(parent_, R.color.colorAchromatic5));
        } else {
            textView.setTextColor(ContextCompat.getColor(parent_, R.color.colorAchromatic3));
        }
    }

    /**
     * Both buttons are disabled for users who are not normal and when our own code is 0. Otherwise
     * each button is off if we already hold that role. It is on with free authority or
     * canProcessAuth(0), and also when calls are enabled and a supremacy user key exists. For
     * example, a non-moderator with calls enabled and key 0 gets a disabled moderator button.
     */
    public void updateAuthorityButtonStatus() {
        boolean isFreeAuthority = Main.getInstance().getSessionInfo().isFreeAuthority();

        // observer는 모두 버튼이 비활성화 돼 있어야 함
        if (!UserManager.getInstance().isNormalUser(0) || Main.getInstance().getSessionInfo().myCode() == 0) {
            setEnableModeratorButton(false);
            setEnablePresenterButton(false);
            return;
        }

        if (Main.getInstance().getSessionInfo().isModerator(0)) {
            setEnableModeratorButton(false);
        } else {
            if (isFreeAuthority || UserManager.getInstance().canProcessAuth(0)) {
                setEnableModeratorButton(true);
            } else {
                if (!Main.getInstance().getSessionInfo().enableCall || Main.getInstance().getSessionInfo().supremacyUserKey() == 0)
                    setEnableModeratorButton(false);
                else
                    setEnableModeratorButton(true);
            }
        }

        if (Main.getInstance().getSessionInfo().isPresenter(0)) {
            setEnablePresenterButton(false);
        } else {
            if (isFreeAuthority || UserManager.getInstance().canProcessAuth(0)) {
                setEnablePresenterButton(true);
            } else {
                if (!Main.getInstance().getSessionInfo().enableCall || Main.getInstance().getSessionInfo().supremacyUserKey() == 0)
                    setEnablePresenterButton(false);
                else
                    setEnablePresenterButton(true);
            }
        }
    }

    /**
     * 초대하기 실행한다.
     */
    public void doInviteSNS() {

        // Only an external code of exactly nine characters starts the invite; any other length
        // shows the error box instead.
        if (Main.getInstance().getSessionInfo().externalCode.length() == 9) {
            // 초대 외부팝업 실행
            UserBehaviour.inviteExternalToMeeting(parent_, Main.getInstance().getSessionInfo().externalCode);
        } else {
            MessageBox.create(parent_).setMessage("내부 오류로 초대가 불가능 합니다.")
                    .setPositiveButton(R.string.ids_app_ok, null).show();
        }
    }

    /**
     * Built on m_listItems itself, so the add and remove calls made through the adapter change the
     * same list that getView reads by position.
     */
    private class TFUserAdapter extends ArrayAdapter<TUser> {
        private ArrayList<TUser> m_items;
        private int m_layoutview_resourceid;

        public TFUserAdapter(Context context, int resourceID, ArrayList<TUser> items) {
            super(context, resourceID, items);
            this.m_items = items;
            this.m_layoutview_resourceid = resourceID;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            if (v == null) {
                String inflater = Context.LAYOUT_INFLATER_SERVICE;
                LayoutInflater i = (LayoutInflater)parent_.getSystemService(inflater);
                // Inflates without a parent only when no recycled view is given; a recycled
                // convertView is reused as is.
                v = i.inflate(m_layoutview_resourceid, null);

                if (v == null)
                    return null;
            }

            TUser item = m_items.get(position);
            if (item == null)
                return v;

            TextView textView = v.findViewById(R.id.main_user_list_item_name);
            if (textView != null) {
                // The moderator check comes first, so a user whose code equals both the moderator
                // and the presenter code is labelled only as moderator.
                if (item.code() == Main.getInstance().getSessionInfo().moderator()) {
                    String displayName = item.displayName();

                    String allName = displayName + " (" + Main.getInstance().getString(R.string.ids_participants_moderator) + ")";
                    textView.setText(allName);
                } else if (item.code() == Main.getInstance().getSessionInfo().presenter()) {
                    String displayName = item.displayName();

                    String allName = displayName + " (" + Main.getInstance().getString(R.string.ids_participants_presenter) + ")";
                    textView.setText(allName);
                } else {
                    textView.setText(item.displayName());
                }
            }

            return v;
        }
    }
}
