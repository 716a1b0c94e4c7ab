/*
 * Shows the meeting front screen and sends the user on to settings, joining, login, the meeting
 * list or hosting, each started through ActivityBehaviour with its own request code. initializeUI
 * builds the screen from TConfig's login state. It runs again from onCreate, onResume and after a
 * successful login result, so button visibility and listeners follow the current login. The drawer
 * is locked closed, and a second back press within two seconds ends the screen with RESULT_OK.
 */
package com.BriteTor.Ta.breakoutPages;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.BriteTor.Ta.Behaviour.ActivityBehaviour;
import com.BriteTor.Ta.Extensions.ExtensionsKt;
import com.BriteTor.Ta.R;
import com.BriteTor.Ta.TConfig;
import com.BriteTor.Ta.Utils.Constants;
import com.BriteTor.Ta.Utils.Logout;

public class FrontMeetingActivity extends AppCompatActivity {
    private static final String tag                     = "FrontMeetingActivity";
    /**
     * Request codes are stored as short; every value here is below Short.MAX_VALUE (32767) and
     * each is distinct, so onActivityResult can tell the started screens apart.
     */
    private static final short  SETTING_ACTIVITY_REQUEST_CODE = 32514;
    private static final short  FRONT_DO_JOIN_REQUEST_CODE    = 32545;
    private static final short  FRONT_DO_LOGIN_REQUEST_CODE   = 32529;
    private static final short  FRONT_DO_LIST_REQUEST_CODE    = 32593;
    private static final short  HOST_MEETING_REQUEST_CODE     = 32561;
    /**
     * Assigned in initializeUI, which onCreate runs, so it is set by the time onBackPressed reads
     * it.
     */
    private              DrawerLayout drawerLayout      = null;
    /**
     * Time in milliseconds of the last back press that only showed the exit hint. Starting at 0,
     * the first press compares against 2000 ms past the epoch and so shows the hint.
     */
    long lastBackPressed = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ActivityBehaviour.findLayoutRes(this));
        ExtensionsKt.setViewMarginForSystemBar(this, this.getWindow().getDecorView().getRootView(),
                findViewById(R.id.meetingFront_doSetting), findViewById(R.id.buttonLayout));
        initializeUI();
    }

    /**
     * Sets visibility, text and listeners again on every run, so a changed login is reflected; a
     * repeated run only replaces the listeners.
     */
    private void initializeUI() {
        TConfig config = TConfig.getInstance();

        findViewById(R.id.displayVersionChecker).setVisibility(View.GONE);
        drawerLayout = findViewById(R.id.rootLayout);
        // Locking the drawer closed stops it from being swiped open, while onBackPressed still
        // closes it if it is open.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        findViewById(R.id.meetingFront_doSetting).setOnClickListener(view -> {
            ActivityOptions options = ActivityOptions.makeCustomAnimation(this, R.anim.translate_left_right_in, R.anim.translate_left_right_out);
            ActivityBehaviour.with(this)
                             .setRequestKey(SETTING_ACTIVITY_REQUEST_CODE)
                             .setOptionBundle(options.toBundle())
                             .start(SettingActivity.class);
        });

        findViewById(R.id.meetingFront_doJoinButton).setOnClickListener(view -> {
            ActivityBehaviour.with(this)
                             .setRequestKey(FRONT_DO_JOIN_REQUEST_CODE)
                             .start(JoinMeetingActivity.class);
        });

        TextView welcome        = findViewById(R.id.meetingFront_welcome);
        Button   doGoList       = findViewById(R.id.meetingFront_goListButton);
        Button   doLogin        = findViewById(R.id.meetingFront_doLoginButton);
        Button   doMakeMeeting  = findViewById(R.id.meetingFront_doHostButton);

        // Without a member login key only the login button is offered. With one, the list and host
        // buttons replace it and the welcome text includes the user name.
        if (config.isMemberLoginKeyExist() == false) {
            // 로그인 하지 않은 상태
            welcome.setText(R.string.joinStep0Title);
            doGoList.setVisibility(View.GONE);
            doLogin.setVisibility(View.VISIBLE);
            doLogin.setOnClickListener(view -> {
                ActivityBehaviour.with(FrontMeetingActivity.this)
                                 .setRequestKey(FRONT_DO_LOGIN_REQUEST_CODE)
                                 .start(LoginMeetingActivity.class);
            });
            doMakeMeeting.setVisibility(View.GONE);
        }
        else {
            // 로그인 한 상태
            welcome.setText(getString(R.string.meetingFrontWelcome, Constants.makeString(config.getUserName())));
            doGoList.setVisibility(View.VISIBLE);
            doGoList.setOnClickListener(view -> {
                ActivityBehaviour.with(FrontMeetingActivity.this)
                                 .setRequestKey(FRONT_DO_LIST_REQUEST_CODE)
                                 .start(ListMeetingActivity.class);
            });
            doLogin.setVisibility(View.GONE);

            doMakeMeeting.setVisibility(View.VISIBLE);
            doMakeMeeting.setOnClickListener(view -> {
                ActivityBehaviour.with(this)
                                 .setRequestKey(HOST_MEETING_REQUEST_CODE)
                                 .start(HostMeetingActivity.class);
            });
            // Every logged-in user sees the host button, but it is clickable only when TConfig
            // enables hosting.
            doMakeMeeting.setEnabled(config.getEnableHost());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding here picks up login state that changed while this screen was in the
        // background.
        initializeUI();

        Logout.i(tag, "todo: onResume() - impl. versionChecker here");
        findViewById(R.id.displayVersionChecker).setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful return from the login screen rebuilds the UI here; the rebuild in
        // onResume covers every other return.
        if (requestCode == FRONT_DO_LOGIN_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                initializeUI();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        }
        else {
            long now = System.currentTimeMillis();
            // Example: a hint at 10,000 ms sets lastBackPressed. A press at 11,500 is within
            // 12,000 and exits, while one at 12,500 shows the hint again and restarts the window.
            if (now <= lastBackPressed + 2000) {
                setResult(RESULT_OK);
                super.onBackPressed();
            }
            else {
                // first back press only shows a hint, a second one within 2 seconds exits
                Toast.makeText(this, R.string.meetingExitOnBackPressedOnceMore, Toast.LENGTH_SHORT).show();
                lastBackPressed = now;
            }
        }
    }
}
