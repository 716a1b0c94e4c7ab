/*
 * Collects a room number, email and alias and starts entering that meeting once the input is valid
 * and the permission request has come back. onCreate wires the views, prefills the room number
 * from the intent and calls resetUIStatus. resetUIStatus fills and locks the email and alias for a
 * logged-in member, or restores remembered anonymous values. A join first disables the button,
 * then validates on background work, saves the anonymous choice, keeps the values in the join
 * fields and asks for four permissions. onRequestPermissionsResult then either enters through
 * goMeetingActivity or shows a dialog. The button is enabled again on each path that stops short
 * of entering.
 */
package com.BriteTor.Ta.breakoutPages;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.BriteTor.Ta.Behaviour.ActivityBehaviour;
import com.BriteTor.Ta.Behaviour.BasicTextUiBehaviour;
import com.BriteTor.Ta.Behaviour.TalkBehaviour;
import com.BriteTor.Ta.Extensions.ExtensionsKt;
import com.BriteTor.Ta.R;
import com.BriteTor.Ta.TConfig;
import com.BriteTor.Ta.Threading.UiBehaviour;
import com.BriteTor.Ta.Threading.WorkBehaviour;
import com.BriteTor.Ta.Utils.Constants;
import com.BriteTor.Ta.Utils.MessageBox;

public class JoinMeetingActivity extends AppCompatActivity {
    private final static String tag = "JoinMeetingActivity";

    private EditText roomNumberView = null;
    private EditText emailView = null;
    private EditText aliasView = null;
    /**
     * The toggle and the checkbox both show the "remember" state and are kept mirrored. The
     * checkbox is the one read when saving.
     */
    private ToggleButton rememberCheckToggleButton = null;
    private CheckBox rememberCheckCheckBox = null;
    /**
     * Its enabled state also guards against a second join while one is in progress: it is disabled
     * at the start of a join and checked by the editor-action handler.
     */
    private Button doJoinMeeting = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(ActivityBehaviour.findLayoutRes(this));
        ExtensionsKt.setViewMarginForSystemBar(this, getWindow().getDecorView().getRootView(), findViewById(R.id.titleLayout), findViewById(R.id.buttonLayout));

        roomNumberView = findViewById(R.id.roomNumber);
        emailView = findViewById(R.id.email);
        aliasView = findViewById(R.id.alias);
        rememberCheckToggleButton = findViewById(R.id.doRememberThisSettings);
        rememberCheckCheckBox = findViewById(R.id.doRememberThisSettingsIcon);

        // The keyboard action on the alias field submits the form like the join button does.
        this.aliasView.setOnEditorActionListener(this::performJoinMeetingButtonClicked);

        Intent i = this.getIntent();
        if(i != null) {
            // Only the room number is taken from the intent, with an empty string when the
            // "extra_sessionID" extra is absent.
            BasicTextUiBehaviour.setViewString(roomNumberView, ActivityBehaviour.getStringExtra(i, "extra_sessionID", ""));
        }

        // The two listeners mirror each other without looping, because setChecked with an
        // unchanged value does not fire the listener again.
        rememberCheckToggleButton.setOnCheckedChangeListener((buttonView, isChecked) -> rememberCheckCheckBox.setChecked(isChecked));
        rememberCheckCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> rememberCheckToggleButton.setChecked(isChecked));

        doJoinMeeting = findViewById(R.id.meetingJoin_doJoinMeetingButton);
        doJoinMeeting.setOnClickListener(this::onJoinMeetingButtonClicked);

        View doCloseButton = findViewById(R.id.meetingJoin_doCloseButton);
        doCloseButton.setOnClickListener((v) -> this.onBackPressed());

        this.resetUIStatus();
    }

    private void resetUIStatus() {
        InputMethodManager controlVirtualKeyboard = (InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE);
        // Asks for the soft keyboard on the room number field, which also receives focus at the
        // end of the dispatched block.
        controlVirtualKeyboard.showSoftInput(this.roomNumberView, InputMethodManager.SHOW_IMPLICIT);

        UiBehaviour.instanceOf(()->{
            TConfig tconfig = TConfig.getInstance();

            // A stored member login key means a logged-in member. Their user ID and name fill the
            // form, and the remember option is replaced by the licensed notice.
            boolean isConnectedAlready = tconfig.isMemberLoginKeyExist();
            if (isConnectedAlready) {
                findViewById(R.id.doRememberThisSettingsContainer).setVisibility(View.GONE);
                findViewById(R.id.isLicensedAlready).setVisibility(View.VISIBLE);
                this.emailView.setText(Constants.makeString(tconfig.getUserID()));
                this.aliasView.setText(Constants.makeString(tconfig.getUserName()));
            }
            else {
                findViewById(R.id.doRememberThisSettingsContainer).setVisibility(View.VISIBLE);
                findViewById(R.id.isLicensedAlready).setVisibility(View.GONE);
                // For anonymous users, the saved ID and name are restored only if remembering was
                // turned on. Otherwise both fields are cleared.
                if (tconfig.canRememberAnonymousInfo()) {
                    this.emailView.setText(Constants.makeString(tconfig.getAnonymousID()));
                    this.aliasView.setText(Constants.makeString(tconfig.getAnonymousName()));
                } else {
                    this.emailView.setText("");
                    this.aliasView.setText("");
                }
            }

            boolean alreadyRegistered = tconfig.isMemberLoginKeyExist();
            this.emailView.setEnabled(!alreadyRegistered);
            this.aliasView.setEnabled(!alreadyRegistered);
            // Both remember controls are checked for members or when anonymous info is remembered,
            // and they are locked for members.
            this.rememberCheckToggleButton.setChecked(alreadyRegistered || tconfig.canRememberAnonymousInfo());
            this.rememberCheckToggleButton.setEnabled(!alreadyRegistered);

            this.rememberCheckCheckBox.setChecked(alreadyRegistered || tconfig.canRememberAnonymousInfo());
            this.rememberCheckCheckBox.setEnabled(!alreadyRegistered);

            // Members only need a room number, so the IME action becomes GO and submits. Anonymous
            // users get NEXT, which moves focus to the email field.
            if(alreadyRegistered) {
                this.roomNumberView.setImeOptions(EditorInfo.IME_ACTION_GO);
                this.roomNumberView.setOnEditorActionListener(this::performJoinMeetingButtonClicked);
            }
            else {
                this.roomNumberView.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                this.roomNumberView.setOnEditorActionListener((v, actionId, event) -> {
                    this.emailView.requestFocus();
                    InputMethodManager controlVirtualKeyboard2 = (InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE);
                    controlVirtualKeyboard2.showSoftInput(this.emailView, InputMethodManager.SHOW_IMPLICIT);
                    return true;
                });
            }

            this.roomNumberView.requestFocus();
        }).dispatch();
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed because super finishes the activity.
        setResult(RESULT_CANCELED);
        super.onBackPressed();

        TConfig tconfig = TConfig.getInstance();
        // Only anonymous users are saved here. With remember unchecked, the stored ID and name are
        // replaced by emptyStringBytes rather than left as they were.
        if(!tconfig.isMemberLoginKeyExist()) {
            boolean rememberAliasMail = this.rememberCheckCheckBox.isChecked();
            String email = this.emailView.getText().toString().trim();
            String alias = this.aliasView.getText().toString().trim();
            tconfig.setRememberAnonymousInfo(rememberAliasMail);
            tconfig.setAnonymousID(rememberAliasMail ? Constants.getBytes(email) : Constants.emptyStringBytes);
            tconfig.setAnonymousName(rememberAliasMail ? Constants.getBytes(alias) : Constants.emptyStringBytes);
        }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A RESULT_OK for this request code re-runs resetUIStatus so the form picks up the current
		// config.
		if(requestCode == 32529) {
			if(resultCode == RESULT_OK) {
				this.resetUIStatus();
			}
		}
	}
	
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean hasCameraPermission = false;
        boolean hasRecordPermission = false;
        boolean hasStoragePermission = false;
        boolean hasBluetoothPermission = false;
        // Same per-index scan as the join request: flags start false, so a permission absent from
        // the result arrays counts as denied.
        for(int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            int permissionResult = grantResults[i];

            if(permission.equalsIgnoreCase(Manifest.permission.CAMERA)) {
                hasCameraPermission = (permissionResult == PackageManager.PERMISSION_GRANTED);
            }
            else if(permission.equalsIgnoreCase(Manifest.permission.RECORD_AUDIO)) {
                hasRecordPermission = (permissionResult == PackageManager.PERMISSION_GRANTED);
            }

            // The same API-level split as the request: READ_MEDIA_IMAGES from API 33 up,
            // READ_EXTERNAL_STORAGE below.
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

            // Bluetooth is BLUETOOTH up to API 30 and BLUETOOTH_CONNECT from API 31, matching the
            // choice made in onJoinMeetingButtonClicked.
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

        // Any denial shows the dialog with only the denied rows visible. The dialog offers
        // entering anyway, opening app settings, or cancelling, and cancelling re-enables the join
        // button.
        if(!hasCameraPermission || !hasRecordPermission || !hasStoragePermission || !hasBluetoothPermission) {
            Log.d(tag, "--> show permissionAlertDialog()");

            LayoutInflater inflater = LayoutInflater.from(this);
            ViewGroup buttonLayout = findViewById(R.id.buttonLayout);
            View permissionAlertView = inflater.inflate(R.layout.dialog_permission_alert, buttonLayout, false);

            permissionAlertView.findViewById(R.id.permissionAlertVideoCamOff).setVisibility(hasCameraPermission ? View.GONE : View.VISIBLE);
            permissionAlertView.findViewById(R.id.permissionAlertMicOff).setVisibility(hasRecordPermission ? View.GONE : View.VISIBLE);
            permissionAlertView.findViewById(R.id.permissionAlertStorageOff).setVisibility(hasStoragePermission ? View.GONE : View.VISIBLE);
            permissionAlertView.findViewById(R.id.permissionBluetoothOff).setVisibility(hasBluetoothPermission ? View.GONE : View.VISIBLE);

            MessageBox.create(this)
                    .setTitle(R.string.ids_app_0214)
                    .setView(permissionAlertView)
                    .setPositiveButton(R.string.ids_app_0216, (dialog, which) -> this.goMeetingActivity())
                    .setNeutralButton(R.string.ids_app_0215, (dialog, which) -> this.goApplicationSetting())
                    .setNegativeButton(R.string.ids_app_cancel, (dialog, which) -> {
                        // 나중에 하기
                        doJoinMeeting.setEnabled(true);
                    })
                    .show();
        }
        else
            this.goMeetingActivity();
    }

    /**
     * Request code for the four-permission request made in onJoinMeetingButtonClicked.
     */
    private static final int PERMISSIONS_REQUEST_ALL = 200;
    /**
     * Uses the join fields stored after validation, so it only makes sense after
     * onJoinMeetingButtonClicked has reached its permission request.
     */
    private void goMeetingActivity() {
        setResult(RESULT_OK);

        Log.d(tag, "--> goMeetingActivity()");
        TalkBehaviour.Enter enterb = TalkBehaviour.createEnterBehaviour(this)
                .setSessionID(this.joinSessionId)
                .setEmail(this.joinEmail)
                .setAlias(this.joinAlias);
        // failedBehaviour runs on a worker: the button is a view, enabled on the UI thread
        enterb.setFailedBehaviour(() -> UiBehaviour.instanceOf(() -> doJoinMeeting.setEnabled(true)).dispatch());
        enterb.enter();
    }
    /**
     * Leaving for the settings page re-enables the join button, so the user has to tap join again
     * after coming back.
     */
    private void goApplicationSetting() {
        doJoinMeeting.setEnabled(true);

        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Written by the validation step and read by goMeetingActivity. They hold the trimmed values
     * from the last join that passed validation.
     */
    private String joinSessionId;
    private String joinEmail;
    private String joinAlias;

    /**
     * Editor-action handler for the alias field, and for the room number field when the user is a
     * member. It always returns true to consume the action, and does nothing while the button is
     * disabled.
     */
    private boolean performJoinMeetingButtonClicked(TextView v, int actionId, KeyEvent event) {
        if (!doJoinMeeting.isEnabled()) {
            return true;
        }
        this.onJoinMeetingButtonClicked(doJoinMeeting);
        return true;
    }

    private void onJoinMeetingButtonClicked(View view) {
        // Disabling first blocks a second tap. Each validation failure and each failed enter
        // enables the button again.
        doJoinMeeting.setEnabled(false);

        // The checks run inside WorkBehaviour.execute, so the toasts and button changes are sent
        // through UiBehaviour.
        WorkBehaviour.instanceOf(()->{
            TConfig tconfig = TConfig.getInstance();
            String sessionId = this.roomNumberView.getText().toString().trim();
            String email = this.emailView.getText().toString().trim();
            String alias = this.aliasView.getText().toString().trim();

            Log.d(tag, "sessionId:" + sessionId + ", email:" + email + ", alias:" + alias);
            // The trimmed room number must be exactly 9 characters. For example, " 123456789 "
            // passes after trimming, while "12345678" fails.
            if (sessionId.length() != 9) {
                UiBehaviour.instanceOf(()->{
                    Toast.makeText(this, R.string.meetingJoinMeetingRoomNumberError, Toast.LENGTH_SHORT).show();
                    this.doJoinMeeting.setEnabled(true);
                }).dispatch();
                return;
            }
            else if (email.isEmpty()) {
                UiBehaviour.instanceOf(()->{
                    Toast.makeText(this, R.string.meetingJoinMeetingEMailError, Toast.LENGTH_SHORT).show();
                    this.doJoinMeeting.setEnabled(true);
                }).dispatch();
                return;
            }
            else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                UiBehaviour.instanceOf(()->{
                    Toast.makeText(this, R.string.meetingJoinMeetingEmailError, Toast.LENGTH_SHORT).show();
                    this.doJoinMeeting.setEnabled(true);
                }).dispatch();
                return;
            }
            else if (alias.isEmpty()) {
                UiBehaviour.instanceOf(()->{
                    Toast.makeText(this, R.string.meetingJoinMeetingAliasError, Toast.LENGTH_SHORT).show();
                    this.doJoinMeeting.setEnabled(true);
                }).dispatch();
                return;
            } else {
                // The anonymous remember choice is saved on join as well as on back press.
                if(!tconfig.isMemberLoginKeyExist()) {
                    boolean rememberAliasMail = this.rememberCheckCheckBox.isChecked();
                    tconfig.setRememberAnonymousInfo(rememberAliasMail);
                    tconfig.setAnonymousID(rememberAliasMail ? Constants.getBytes(email) : Constants.emptyStringBytes);
                    tconfig.setAnonymousName(rememberAliasMail ? Constants.getBytes(alias) : Constants.emptyStringBytes);
                }
                this.joinSessionId = sessionId;
                this.joinEmail = email;
                this.joinAlias = alias;

                Log.d(tag, "--> requestPermissions()");
                String[] permissions;

                // The permission list matches the result scan: BLUETOOTH up to API 30, otherwise
                // BLUETOOTH_CONNECT; READ_MEDIA_IMAGES from API 33, otherwise
                // READ_EXTERNAL_STORAGE.
                String bluetooth = (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) ? Manifest.permission.BLUETOOTH : Manifest.permission.BLUETOOTH_CONNECT;
                permissions = new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE), bluetooth};

                ActivityCompat.requestPermissions(this, permissions, PERMISSIONS_REQUEST_ALL);
            }
        }).execute();
    }
}
