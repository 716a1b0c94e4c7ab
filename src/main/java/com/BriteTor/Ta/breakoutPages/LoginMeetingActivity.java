/*
 * Signs a user in to a meeting account with an email and password. The login button, or the
 * keyboard action on the password field, runs doSearchCustomerID on a WorkBehaviour, which looks
 * up the organizations for the email. Two or more open SelectOrganizationActivity, whose choice
 * comes back through onActivityResult; exactly one is used directly; none shows an error. Both
 * paths end in DoRegisterAccountBehaviour, which calls signIn3 and maps the returned status to a
 * stored authorization with RESULT_OK, or to a message. The button is disabled while work is
 * pending and re-enabled by the branches that report an error.
 */
package com.BriteTor.Ta.breakoutPages;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.BriteTor.Ta.Behaviour.ActivityBehaviour;
import com.BriteTor.Ta.Behaviour.BasicTextUiBehaviour;
import com.BriteTor.Ta.Behaviour.UserBehaviour;
import com.BriteTor.Ta.Crypto.SecureData;
import com.BriteTor.Ta.Extensions.ExtensionsKt;
import com.BriteTor.Ta.Parser.JsonValueParser;
import com.BriteTor.Ta.R;
import com.BriteTor.Ta.TConfig;
import com.BriteTor.Ta.Threading.UiBehaviour;
import com.BriteTor.Ta.Threading.WorkBehaviour;
import com.BriteTor.Ta.Utils.Constants;
import com.BriteTor.Ta.Utils.Logout;
import com.BriteTor.Ta.Utils.MessageBox;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginMeetingActivity extends AppCompatActivity {
    private static final String tag = LoginMeetingActivity.class.getSimpleName();
    private EditText emailArea;
    private EditText passwordArea;
    /**
     * The same button serves as the login button and as the target of the password field's editor
     * action.
     */
    private Button doRegisterAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(ActivityBehaviour.findLayoutRes(this));
        ExtensionsKt.setViewMarginForSystemBar(this, getWindow().getDecorView().getRootView(), findViewById(R.id.titleLayout), findViewById(R.id.buttonLayout));

        emailArea = findViewById(R.id.meetingLogin_email);
        passwordArea = findViewById(R.id.meetingLogin_password);

        //passwordArea 에서 키보드 enter 이벤트 override
        passwordArea.setOnEditorActionListener(((v, actionId, event) -> doRegisterAccount.performClick()));

        // This is assigned after the editor listener is set, but the listener reads the field only
        // when it fires, so by then it sees the button.
        doRegisterAccount = findViewById(R.id.meetingLogin_doLoginButton);
        doRegisterAccount.setOnClickListener(v -> {
            String email = BasicTextUiBehaviour.getViewString(emailArea, "");
            // Both fields must be non-empty; otherwise the click does nothing and shows no
            // message.
            if (!email.isEmpty() && passwordArea.getText().length() != 0) {
                // Disabling the button stops repeated taps from starting parallel lookups.
                // onActivityResult and the error branches enable it again.
                doRegisterAccount.setEnabled(false);
                WorkBehaviour.instanceOf(this::doSearchCustomerID).execute();
            }
        });

        Button btClose = findViewById(R.id.meetingLogin_doCloseButton);
        btClose.setOnClickListener(v -> onBackPressed());

        // forgetID
        findViewById(R.id.meetingLogin_forgetID).setOnClickListener(v -> onClickForgetID());
        // forgetPassword
        findViewById(R.id.meetingLogin_forgetPassword).setOnClickListener(v -> onClickForgetPassword());

        // set last email
        BasicTextUiBehaviour.setViewString(emailArea, Constants.makeString(TConfig.getInstance().getUserID()));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // 0 is the value of Activity.RESULT_CANCELED.
        setResult(0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 32530 is the key used to open SelectOrganizationActivity, and -1 is RESULT_OK. The
        // button is re-enabled for any result from that page.
        if (requestCode == 32530) {
            if (resultCode == -1 && data != null) {
                final String customerID = data.getStringExtra("extra_selected_customerID");
                if (customerID != null) {
                    new DoRegisterAccountBehaviour(customerID).execute();
                }
            }
            doRegisterAccount.setEnabled(true);
        }
    }

    private void onClickForgetID() {
        MessageBox.create(this)
                .setTitle(R.string.meetingAccountFindID)
                .setMessage(R.string.meetingAccountFindIDDescription)
                .show();
    }

    private void onClickForgetPassword() {
        // The trimmed email is passed to the reset page, and the password field is cleared before
        // leaving.
        final String email = BasicTextUiBehaviour.getViewString(emailArea, "").trim();
        BasicTextUiBehaviour.setViewString(passwordArea, "");
        ActivityBehaviour.with(this)
                .putMoyeeeExtra("extra_userEMailAddress", email)
                .setRequestKey((short) 32531)
                .start(ResetPasswordMeetingActivity.class);
    }

    /**
     * UI changes from this method go through UiBehaviour.dispatch rather than touching views
     * directly.
     */
    private void doSearchCustomerID() {
        final String email = BasicTextUiBehaviour.getViewString(emailArea, "");
        if (!email.isEmpty()) {
            try {
                final JSONArray organizationList = UserBehaviour.getMyCustomerIds(email);
                final int organizationCount = organizationList.length();

                // For example, an array of three entries opens the selector; one entry with a
                // non-empty "customerID" signs in at once; an empty array shows the account error
                // toast.
                if (organizationCount >= 2) {
                    ActivityBehaviour.with(this)
                            .putMoyeeeExtra("extra_organizationList", organizationList.toString())
                            .setRequestKey((short) 32530)
                            .start(SelectOrganizationActivity.class);
                } else if (organizationCount == 1) {
                    JSONObject jOrganization = JsonValueParser.getJSONObject(organizationList, 0);
                    String customerID = JsonValueParser.getString(jOrganization, "customerID");
                    if (!customerID.isEmpty()) {
                        new DoRegisterAccountBehaviour(customerID).execute();
                    } else {
                        // An empty customerID throws, so the catch below shows the network warning
                        // and re-enables the button.
                        throw new Exception("cannot parsing json");
                    }
                } else {
                    UiBehaviour.instanceOf(() -> {
                                Toast.makeText(LoginMeetingActivity.this, R.string.settingsAccountConnectAccountErrorDescription, Toast.LENGTH_SHORT).show();
                                doRegisterAccount.setEnabled(true);
                            }
                    ).dispatch();
                }
            } catch (Exception e) {
                // Every exception here, including a failed lookup, shows the same network warning.
                Logout.e(tag, "exception in parsing organizationList", e);
                UiBehaviour.instanceOf(() -> {
                    Toast.makeText(LoginMeetingActivity.this, R.string.launcherNetworkWarning, Toast.LENGTH_SHORT).show();
                    doRegisterAccount.setEnabled(true);
                }).dispatch();
            }
        }
    }

    /**
     * An inner class, so it can read this activity's fields and call setResult and finish on it.
     */
    private class DoRegisterAccountBehaviour extends WorkBehaviour {
        private final String customerID;
        private DoRegisterAccountBehaviour(final String customerID) {
            this.customerID = customerID;
        }
        @Override
        public void run() {
            // Email and password are read again when the task runs, so they reflect the fields at
            // that moment rather than at the click.
            String email = BasicTextUiBehaviour.getViewString(emailArea, "");
            Editable baPassword = passwordArea.getText();
            if (!email.isEmpty() && !customerID.isEmpty() && baPassword.length() != 0) {
                // The password goes from the Editable straight into SecureData instead of being
                // turned into a String here.
                SecureData sdPassword = SecureData.valueOf(baPassword);
                // Only customerID is trimmed; the email is passed as typed.
                final UserBehaviour.LicenseInfo licenseInfo = UserBehaviour.signIn3(customerID.trim(), email, sdPassword);
                // 200 stores the authorization and closes with RESULT_OK. 201 and 106 show a
                // dialog whose OK button opens password reset. 101, 108 and 107 show toasts. Any
                // other status shows the network warning.
                switch (licenseInfo.status) {
                    // These statuses dispatch no UI work, so the button stays disabled and the
                    // page stays open.
                    case 100:
                    case 103:
                    case 190:
                        break;
                    case 200: {
                        // The authorization is stored before the UI task runs, so the caller that
                        // receives RESULT_OK can already read it.
                        TConfig.getInstance().setAuthorization(licenseInfo);
                        UiBehaviour.instanceOf(() -> {
                            setResult(Activity.RESULT_OK);
                            finish();
                        }).dispatch();
                    }
                    break;
                    case 101:
                    case 108:
                        UiBehaviour.instanceOf(() -> {
                                    Toast.makeText(LoginMeetingActivity.this, R.string.settingsAccountConnectAccountErrorDescription, Toast.LENGTH_SHORT).show();
                                    doRegisterAccount.setEnabled(true);
                                }
                        ).dispatch(250);
                        break;
                    case 106:
                        UiBehaviour.instanceOf(() -> {
                            MessageBox.create(LoginMeetingActivity.this)
                                    .setMessage(R.string.settingsAccountConnectAccountErrorTooMuchFailedDescription)
                                    .setPositiveButton(R.string.ids_app_ok, (dialog, which) -> onClickForgetPassword())
                                    .show();
                            doRegisterAccount.setEnabled(true);
                        }).dispatch(250);
                        break;
                    case 107:
                        UiBehaviour.instanceOf(() -> {
                                Toast.makeText(LoginMeetingActivity.this, R.string.meetingJoinMeetingStatusErrorLicenseExpired, Toast.LENGTH_SHORT).show();
                                doRegisterAccount.setEnabled(true);
                            }
                        ).dispatch(250);
                        break;
                    case 201:
                        UiBehaviour.instanceOf(() -> {
                            MessageBox.create(LoginMeetingActivity.this)
                                    .setMessage(R.string.settingsAccountConnectAccountErrorInitialPasswordDescription)
                                    .setPositiveButton(R.string.ids_app_ok, (dialog, which) -> onClickForgetPassword())
                                    .show();
                                    doRegisterAccount.setEnabled(true);
                        }).dispatch(250);
                        break;
                    default:
                        UiBehaviour.instanceOf(() -> {
                            Toast.makeText(LoginMeetingActivity.this, R.string.launcherNetworkWarning, Toast.LENGTH_SHORT).show();
                            doRegisterAccount.setEnabled(true);
                        }).dispatch(250);
                        break;
                }
            } else {
                // Reached when the email, password or customerID is empty at run time, for example
                // after the fields were cleared while the selector was open.
                UiBehaviour.instanceOf(() -> {
                    Toast.makeText(LoginMeetingActivity.this, R.string.meetingAccountInvalidParameterError, Toast.LENGTH_SHORT).show();
                            doRegisterAccount.setEnabled(true);
                        }
                ).dispatch(250);
            }
        }
    }
}
