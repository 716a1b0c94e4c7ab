/*
 * Starts the app's launch flow and routes the user to a meeting or the front page. onCreate checks
 * notification permission; if the check passes it runs PrepareBehaviour right away, and otherwise
 * onCheckDone in the permission-result callback starts it. PrepareBehaviour loads the meeting
 * template and environment into TConfig, then builds the static LauncherBehaviour and dispatches
 * it with dispatch(500). LauncherBehaviour reads the launching Intent's URI: a breakout link with
 * action "through" builds a TalkBehaviour.Enter to join directly, "meeting" opens
 * JoinMeetingActivity, and anything else resumes MainActivity or opens FrontMeetingActivity. The
 * single LauncherBehaviour lives in a static field that initialize replaces and onDestroy clears,
 * so getInstance only finds it between those calls.
 */
package com.BriteTor.Ta.breakoutPages;

import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.BriteTor.Ta.Behaviour.ActivityBehaviour;
import com.BriteTor.Ta.Behaviour.PermissionBehaviour;
import com.BriteTor.Ta.Behaviour.TalkBehaviour;
import com.BriteTor.Ta.Behaviour.UserBehaviour;
import com.BriteTor.Ta.Extensions.ExtensionsKt;
import com.BriteTor.Ta.Main;
import com.BriteTor.Ta.MainActivity;
import com.BriteTor.Ta.MainSingleton.SessionInfo;
import com.BriteTor.Ta.Network.NetworkGateway;
import com.BriteTor.Ta.R;
import com.BriteTor.Ta.TApplication;
import com.BriteTor.Ta.TConfig;
import com.BriteTor.Ta.Threading.UiBehaviour;
import com.BriteTor.Ta.Threading.WorkBehaviour;
import com.BriteTor.Ta.Utils.Logout;
import com.BriteTor.Ta.Utils.UrlUtil;

import java.util.HashMap;

public class LauncherActivity extends AppCompatActivity {
    private static final String tag = "LauncherActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        ExtensionsKt.setViewMarginForSystemBar(this, getWindow().getDecorView().getRootView(), null, findViewById(R.id.loadingProgress));

        // When this check returns false, PrepareBehaviour is not started here; onCheckDone in
        // onRequestPermissionsResult starts it instead.
        if (PermissionBehaviour.checkNotificationPermission(this)) {
            PrepareBehaviour.instanceOf(getIntent().getData(), this).execute();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logout.d(tag, "onActivityResult()");
        // 32513 is the request key LauncherBehaviour sets when it opens FrontMeetingActivity, so
        // the launcher closes once that page returns.
        if (requestCode == 32513) {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Logout.d(tag, "onRequestPermissionsResult");
        // The listener covers two outcomes: camera and audio results, which gate the direct enter
        // path, and the end of the notification check, which starts preparation.
        PermissionBehaviour.onRequestPermissionsResult(this, requestCode, permissions, grantResults, new PermissionBehaviour.OnRequestPermissionsResultListener() {
            @Override
            public void onMediaGranted(int camera, int audio) {
                Logout.d(tag, "onMediaGranted");

                // If both are denied, one combined message is shown; if one is denied, its own
                // message is shown. In every denied case the dialog only dismisses and the meeting
                // is not entered.
                if (camera != PackageManager.PERMISSION_GRANTED && audio != PackageManager.PERMISSION_GRANTED) {
                    new AlertDialog.Builder(LauncherActivity.this)
                            .setMessage(getString(R.string.ids_app_0209) + " " + getString(R.string.ids_app_0210))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.ids_app_ok), (dialog, which) -> dialog.dismiss())
                            .create()
                            .show();
                } else if (camera != PackageManager.PERMISSION_GRANTED) {
                    new AlertDialog.Builder(LauncherActivity.this)
                            .setMessage(getString(R.string.ids_app_0207))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.ids_app_ok), (dialog, which) -> dialog.dismiss())
                            .create()
                            .show();
                } else if (audio != PackageManager.PERMISSION_GRANTED) {
                    new AlertDialog.Builder(LauncherActivity.this)
                            .setMessage(getString(R.string.ids_app_0208))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.ids_app_ok), (dialog, which) -> dialog.dismiss())
                            .create()
                            .show();
                } else {
                    // enterBehaviour is assigned only in the "through" branch of
                    // LauncherBehaviour.run, so this call depends on that branch having run first.
                    LauncherBehaviour.getInstance().enterBehaviour.enterScheme();
                }
            }

            @Override
            public void onCheckDone() {
                super.onCheckDone();
                // Reads getIntent().getData() again, so preparation receives the same deep-link
                // URI that onCreate would have passed.
                PrepareBehaviour.instanceOf(getIntent().getData(), LauncherActivity.this).execute();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static LauncherBehaviour so it no longer holds this activity; a later
        // getInstance call logs "Not Initialized".
        LauncherBehaviour.cleanUp();
    }

    /**
     * Worker task that loads setup into TConfig and then hands off to the UI-side router.
     */
    private static final class PrepareBehaviour extends WorkBehaviour {
        private final Uri uri;
        private final LauncherActivity launcherActivity;

        public static PrepareBehaviour instanceOf(@Nullable Uri uri, LauncherActivity activity) {
            return new PrepareBehaviour(uri, activity);
        }

        private PrepareBehaviour(@Nullable Uri uri, LauncherActivity activity) {
            this.uri = uri;
            this.launcherActivity = activity;
        }

        @Override
        public void run() {
            try {
                UserBehaviour.loadMeetingTemplate();
                UserBehaviour.Environment env = UserBehaviour.loadEnvironment();
                TConfig.getInstance().setNeed2StepVerification(env.enableOTP);
                TConfig.getInstance().setDistributedVersion(env.version);
                // Recording is reset to "0" on every launch. A breakout link's "recordable"
                // parameter can override it later in LauncherBehaviour.run, which runs after this.
                TConfig.getInstance().setRecordEnable("0");
                // initialize replaces any earlier instance, so a relaunch routes with the new URI
                // and activity.
                LauncherBehaviour.initialize(uri, launcherActivity);
                LauncherBehaviour.getInstance().dispatch(500);
            } catch (Exception e) {
                // Any failure while loading closes the whole task with finishAffinity instead of
                // leaving the loading screen up.
                Logout.e(tag, "exception in LauncherActivity.PrepareBehaviour.run()", e);
                launcherActivity.finishAffinity();
            }
        }
    }

    /**
     * UI-side router kept in a static field so the permission callback in the activity can reach
     * the enterBehaviour it builds.
     */
    private static final class LauncherBehaviour extends UiBehaviour {
        private static LauncherBehaviour launcherBehaviour;
        public TalkBehaviour.Enter enterBehaviour;
        private final Uri uri;
        private final LauncherActivity launcherActivity;

        public static void cleanUp() {
            launcherBehaviour = null;
        }

        public static void initialize(@Nullable Uri uri, LauncherActivity activity) {
            if (launcherBehaviour != null) {
                launcherBehaviour = null;
            }
            launcherBehaviour = new LauncherBehaviour(uri, activity);
        }

        public static LauncherBehaviour getInstance() {
            if (launcherBehaviour == null) {
                // The new Throwable records the caller's stack in the log; null is still returned.
                Logout.e(tag, "Not Initialized", new Throwable());
            }
            return launcherBehaviour;
        }

        private LauncherBehaviour(@Nullable Uri uri, LauncherActivity activity) {
            this.uri = uri;
            this.launcherActivity = activity;
        }

        @Override
        public void run() {
            try {
                // breakout:// deep link: action=through enters the meeting directly,
                // action=meeting opens the join page for the given session
                if (uri != null && uri.getScheme().equalsIgnoreCase("breakout")) {
                    Logout.d(tag, "Query : " + uri.getQuery());
                    // Keys are looked up by their exact names ("action", "apiAddress", and so on).
                    // The action value is matched ignoring case, so "Through" also takes the
                    // through branch.
                    HashMap<String, String> param = UrlUtil.parseParamFromQueryString(uri.getQuery());
                    String action = param.get("action");

                    if (action != null && action.equalsIgnoreCase("through")) {
                        String apiAddress = param.get("apiAddress");
                        String portalAddress = param.get("portalAddress");

                        // Server URLs change only when both addresses are present; if only one is
                        // given, the current configuration stays.
                        if (apiAddress != null && portalAddress != null) {
                            TConfig.getInstance().setServerUrl(portalAddress, apiAddress);

                        }

                        String recordEnable = param.get("recordable");

                        // If "shareable" is absent, SessionInfo.EnableShare is used instead.
                        final String enableShare = param.getOrDefault("shareable", SessionInfo.EnableShare);
                        Main.getInstance().getSessionInfo().setShareable(enableShare);

                        if (recordEnable != null) {
                            TConfig.getInstance().setRecordEnable(recordEnable);
                        }

                        final String boText = param.get("bo");
                        // The "bo" value is passed as the first argument of decryptAES for the
                        // session ID, user ID and user name alike.
                        final String sessionID = NetworkGateway.decryptAES(boText, param.get("sessionid"));
                        final String email = NetworkGateway.decryptAES(boText, param.get("userid"));
                        final String alias = NetworkGateway.decryptAES(boText, param.get("username"));

                        Logout.i(tag, "ENTER MEETING # " + sessionID);
                        // The Enter builder is stored in the field so onMediaGranted can call
                        // enterScheme later, after camera and audio are granted.
                        enterBehaviour = TalkBehaviour.createEnterBehaviour(launcherActivity)
                                .setSessionID(sessionID)
                                .setEmail(email)
                                .setAlias(alias)
                                .setFailedBehaviour(null);
                        // If checkPermissions returns false, entering waits for
                        // onRequestPermissionsResult to reach onMediaGranted.
                        if(PermissionBehaviour.checkPermissions(launcherActivity)){
                            enterBehaviour.enterScheme();
                        }
                        // Returning here skips the fallback routing below, so neither MainActivity
                        // nor the front page opens.
                        return;
                    } else if (action != null && action.equalsIgnoreCase("meeting")) {
                        String apiAddress = param.get("apiAddress");
                        String portalAddress = param.get("portalAddress");

                        final String enableShare = param.getOrDefault("shareable", SessionInfo.EnableShare);
                        Main.getInstance().getSessionInfo().setShareable(enableShare);

                        if (apiAddress != null && portalAddress != null) {
                            TConfig.getInstance().setServerUrl(portalAddress, apiAddress);
                        }

                        String recordEnable = param.get("recordable");
                        if (recordEnable != null) {
                            TConfig.getInstance().setRecordEnable(recordEnable);
                        }

                        String sessionid = param.get("sessionid");
                        String userid = param.get("userid");
                        String username = param.get("username");
                        // The session ID is passed to JoinMeetingActivity under "extra_sessionID".
                        ActivityBehaviour.with(launcherActivity)
                                .putMoyeeeExtra("extra_sessionID", sessionid)
                                .start(JoinMeetingActivity.class);
                        return;
                    }
                }

                // Reached when there is no URI, the scheme is not breakout, or the action is
                // missing or unrecognised.
                if (TApplication.Companion.isMainInBackground()) {
                    Logout.i(tag, "CONTINUE ON-GOING MEETING");
                    ActivityBehaviour.with(launcherActivity).start(MainActivity.class);
                } else {
                    Logout.i(tag, "START FRONT-PAGE");
                    // Shares the launcher_logo view under the transition name "imageView_logo", so
                    // FrontMeetingActivity must use the same name for the logo to animate across.
                    ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(launcherActivity, launcherActivity.findViewById(R.id.launcher_logo), "imageView_logo");
                    ActivityBehaviour.with(launcherActivity)
                            .setOptionBundle(options.toBundle())
                            .setRequestKey((short) 32513)
                            .start(FrontMeetingActivity.class);
                }
            } catch (Exception e) {
                Logout.e(tag, "exception in LauncherActivity.LauncherBehaviour.run()", e);
                launcherActivity.finishAffinity();
            }
        }
    }
}
