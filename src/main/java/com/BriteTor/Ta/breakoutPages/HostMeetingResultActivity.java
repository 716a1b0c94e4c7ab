/*
 * Shows the result of creating a meeting: the room number, a join link built from the portal
 * server URL, and buttons to join, share or close. The "from" extra records which screen opened
 * this one, and it changes both how joining is set up and how closing ends the screen. Joining
 * goes through doEnter, which builds the shared enterBehaviour and enters at once only when the
 * permission check passes. Otherwise entry comes from onRequestPermissionsResult, either directly
 * or from a dialog listing the denied permissions.
 */
package com.BriteTor.Ta.breakoutPages;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.BriteTor.Ta.Behaviour.ActivityBehaviour;
import com.BriteTor.Ta.Behaviour.BasicTextUiBehaviour;
import com.BriteTor.Ta.Behaviour.PermissionBehaviour;
import com.BriteTor.Ta.Behaviour.TalkBehaviour;
import com.BriteTor.Ta.Behaviour.UserBehaviour;
import com.BriteTor.Ta.Extensions.ExtensionsKt;
import com.BriteTor.Ta.R;
import com.BriteTor.Ta.TConfig;
import com.BriteTor.Ta.Utils.Constants;
import com.BriteTor.Ta.Utils.Logout;
import com.BriteTor.Ta.Utils.MessageBox;
import com.BriteTor.Ta.Utils.UrlUtil;

import java.net.URL;

public class HostMeetingResultActivity extends AppCompatActivity {
    private final static String tag = "JoinAfterHostActivity";
    /**
     * The "0" default never survives onCreate, which always overwrites it with the
     * "extra_sessionID" extra or with "" when that extra is missing.
     */
    private String externalSessionID = "0";
    private String previousActivity = "";
    TConfig tconfig = TConfig.getInstance();
    /**
     * Built by doEnter and reused by both the permission callback and its dialog, so doEnter has
     * to run before any of them call enter().
     */
    private TalkBehaviour.Enter enterBehaviour;

    public Button doJoinMeetingButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(ActivityBehaviour.findLayoutRes(this));
        ExtensionsKt.setViewMarginForSystemBar(this, getWindow().getDecorView().getRootView(), findViewById(R.id.titleLayout), findViewById(R.id.buttonLayout));

        Intent intent = this.getIntent();
        previousActivity = ActivityBehaviour.getStringExtra(intent, "from", "");

        this.externalSessionID = ActivityBehaviour.getStringExtra(intent, "extra_sessionID", "");
        BasicTextUiBehaviour.setViewString(findViewById(R.id.successRoomNumber), this.externalSessionID);

        // When makeURL returns null, the link view shows an empty string instead of a link.
        URL url = UrlUtil.makeURL(TConfig.getInstance().getPortalServerUrl(), new String[] {"join", this.externalSessionID});
        String ec_url_str = (url != null ? url.toString() : "");
        BasicTextUiBehaviour.setViewString(findViewById(R.id.successLink), ec_url_str);

        ((TextView)findViewById(R.id.meetingJoin_after_header)).setText(R.string.meetingMakeMeetingSuccessTitle);

        this.doJoinMeetingButton = findViewById(R.id.meetingJoinAfterHost_doJoinMeetingButton);
        this.doJoinMeetingButton.setOnClickListener(view -> {
            setResult(RESULT_OK);
            this.doEnter();
        });

        View doShareMeetingButton = findViewById(R.id.meetingJoinAfterHost_doShareMeetingButton);
        // The invite reads the room number back from the view, falling back to "0", rather than
        // using externalSessionID.
        doShareMeetingButton.setOnClickListener(v -> UserBehaviour.inviteExternalToMeeting(this, BasicTextUiBehaviour.getViewString(findViewById(R.id.successRoomNumber), "0")));

        View doCloseButton = findViewById(R.id.meetingJoinAfterHost_doCloseButton);
        doCloseButton.setOnClickListener((v) -> {
            // Coming from ListMeetingActivity, close reports RESULT_OK and finishes. Any other
            // caller goes through onBackPressed, which sets RESULT_CANCELED.
            if(previousActivity.equals("ListMeetingActivity")) {
                setResult(RESULT_OK);
                finish();
            }
            else
                this.onBackPressed();
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);

        Logout.d(tag, "--> onBackPressed()");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for either of these request codes closes this screen too, whatever the result
        // code.
        if(requestCode == 32545 ||
            requestCode == 32593)
            finish();
    }

    public void doEnter() {
        // Both branches set the same session ID, email and alias. Only the ListMeetingActivity
        // branch also records that class as the previous activity.
        if(previousActivity.equals("ListMeetingActivity"))
            enterBehaviour = TalkBehaviour.createEnterBehaviour(this)
                    .setPreviousAct(ListMeetingActivity.class)
                    .setSessionID(externalSessionID)
                    .setEmail(Constants.makeString(tconfig.getUserID()))
                    .setAlias(Constants.makeString(tconfig.getUserName()));
        else
            enterBehaviour = TalkBehaviour.createEnterBehaviour(this)
                    .setSessionID(externalSessionID)
                    .setEmail(Constants.makeString(tconfig.getUserID()))
                    .setAlias(Constants.makeString(tconfig.getUserName()));

        // When checkPermissions returns false, nothing is entered here, and entry can only come
        // from onRequestPermissionsResult.
        if (PermissionBehaviour.checkPermissions(this)) {
            this.enterBehaviour.enter();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean hasCameraPermission = false;
        boolean hasRecordPermission = false;
        boolean hasStoragePermission = false;
        boolean hasBluetoothPermission = false;
        // grantResults is paired with permissions by index. Each flag starts false, so a
        // permission missing from the arrays counts as denied.
        for(int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            int permissionResult = grantResults[i];

            if(permission.equalsIgnoreCase(Manifest.permission.CAMERA)) {
                hasCameraPermission = (permissionResult == PackageManager.PERMISSION_GRANTED);
            }
            else if(permission.equalsIgnoreCase(Manifest.permission.RECORD_AUDIO)) {
                hasRecordPermission = (permissionResult == PackageManager.PERMISSION_GRANTED);
            }

            // The storage permission checked depends on the API level: READ_MEDIA_IMAGES from API
            // 33 up, READ_EXTERNAL_STORAGE below that.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if(permission.equalsIgnoreCase(Manifest.permission.READ_MEDIA_IMAGES)) {
                    hasStoragePermission = (permissionResult == PackageManager.PERMISSION_GRANTED);
                }
            }
            else {
                if(permission.equalsIgnoreCase(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    hasStoragePermission = (permissionResult == PackageManager.PERMISSION_GRANTED);
                }
            }

            // On API 30 and below the legacy BLUETOOTH permission is checked, and from API 31 up
            // BLUETOOTH_CONNECT.
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                if(permission.equalsIgnoreCase("android.permission.BLUETOOTH")) {
                    hasBluetoothPermission = (permissionResult == PackageManager.PERMISSION_GRANTED);
                }
            } else {
                if (permission.equalsIgnoreCase("android.permission.BLUETOOTH_CONNECT")) {
                    hasBluetoothPermission = (permissionResult == PackageManager.PERMISSION_GRANTED);
                }
            }
        }

        // Any one denial shows the dialog, and only its denied rows stay visible. For example,
        // with camera granted and microphone denied, the mic row shows and the camera row is gone.
        if(!hasCameraPermission || !hasRecordPermission || !hasStoragePermission || !hasBluetoothPermission) {
            LayoutInflater inflater = LayoutInflater.from(this);
            ViewGroup buttonLayout = findViewById(R.id.buttonLayout);
            // Passing buttonLayout with attach=false gives the view layout params without adding
            // it to the screen.
            View permissionAlertView = inflater.inflate(R.layout.dialog_permission_alert, buttonLayout, false);

            permissionAlertView.findViewById(R.id.permissionAlertVideoCamOff).setVisibility(hasCameraPermission ? View.GONE : View.VISIBLE);
            permissionAlertView.findViewById(R.id.permissionAlertMicOff).setVisibility(hasRecordPermission ? View.GONE : View.VISIBLE);
            permissionAlertView.findViewById(R.id.permissionAlertStorageOff).setVisibility(hasStoragePermission ? View.GONE : View.VISIBLE);
            permissionAlertView.findViewById(R.id.permissionBluetoothOff).setVisibility(hasBluetoothPermission ? View.GONE : View.VISIBLE);

            MessageBox.create(this)
                    .setTitle(R.string.ids_app_0214)
                    .setView(permissionAlertView)
                    .setPositiveButton(R.string.ids_app_0216, (dialog, which) -> this.enterBehaviour.enter())
                    .setNeutralButton(R.string.ids_app_0215, (dialog, which) -> {
                        // The settings button opens this app's details page in a new task and
                        // leaves this screen as it is.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    })
                    .show();
        }
        else
            this.enterBehaviour.enter();
    }
}
