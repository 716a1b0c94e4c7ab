/*
 * Requests a password reset for the e-mail typed in, after first resolving which customer ID it
 * belongs to. Sending disables the field and button and runs doSendEmail through WorkBehaviour.
 * Two or more matches open SelectOrganizationActivity under request key 32530, one match goes
 * straight to DoResetPasswordBehaviour, and a choice made on the selection screen comes back
 * through onActivityResult. The field and button are re-enabled only on an empty e-mail, a
 * cancelled choice or a choice without an ID; the other paths end in finishWithAlert, which closes
 * the screen with RESULT_OK.
 */
package com.BriteTor.Ta.breakoutPages;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.BriteTor.Ta.Behaviour.ActivityBehaviour;
import com.BriteTor.Ta.Behaviour.BasicTextUiBehaviour;
import com.BriteTor.Ta.Behaviour.UserBehaviour;
import com.BriteTor.Ta.Parser.JsonValueParser;
import com.BriteTor.Ta.R;
import com.BriteTor.Ta.Threading.UiBehaviour;
import com.BriteTor.Ta.Threading.WorkBehaviour;
import com.BriteTor.Ta.Utils.Logout;
import com.BriteTor.Ta.Utils.MessageBox;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResetPasswordMeetingActivity extends AppCompatActivity {
    private final static String tag = "ResetPasswordMeetingActivity";

    private EditText emailArea;
    private Button doSendAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ActivityBehaviour.findLayoutRes(this));
        emailArea = findViewById(R.id.meetingResetPassword_email);
        // The listener reads doSendAccount only when an editor action fires, after onCreate has
        // assigned it, and it returns whether the click was performed.
        emailArea.setOnEditorActionListener((v, a, e) -> doSendAccount.performClick());
        doSendAccount = findViewById(R.id.meetingResetPassword_doSendButton);
        doSendAccount.setOnClickListener(view -> {
            // Both inputs are disabled before the lookup starts, so the button cannot be tapped
            // again until one of the paths re-enables it.
            emailArea.setEnabled(false);
            doSendAccount.setEnabled(false);
            WorkBehaviour.instanceOf(this::doSendEmail).execute();
        });

        findViewById(R.id.meetingResetPassword_doCancelButton).setOnClickListener(view -> onBackPressed());

        Intent intent = getIntent();
        if (intent != null) {
            // Prefills the field from the caller's extra, using "" when none was given.
            String putEmail = ActivityBehaviour.getStringExtra(intent,"extra_userEMailAddress","");
            BasicTextUiBehaviour.setViewString(emailArea,putEmail);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(Activity.RESULT_CANCELED);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 32530 matches the key used to start SelectOrganizationActivity in doSendEmail; the
        // chosen ID arrives as extra_selected_customerID.
        if (requestCode == 32530) {
            if (resultCode == Activity.RESULT_OK && null != data) {
                String customerID = data.getStringExtra("extra_selected_customerID");
                if (null != customerID) {
                    new DoResetPasswordBehaviour(customerID).execute();
                } else {
                    emailArea.setEnabled(true);
                    doSendAccount.setEnabled(true);
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                emailArea.setEnabled(true);
                doSendAccount.setEnabled(true);
            }
        }
    }

    private void doSendEmail() {
        // An e-mail made only of spaces counts as empty after trimming.
        String email = BasicTextUiBehaviour.getViewString(emailArea, "").trim();
        if (email.isEmpty()) {
            UiBehaviour.instanceOf(() -> MessageBox.create(this)
                    .setTitle(R.string.meetingAccountResetPassword)
                    .setMessage(R.string.meetingAccountResetPasswordEMailError)
                    .setPositiveButton(R.string.ids_app_ok, (dialogInterface, i) -> {
                        emailArea.setEnabled(true);
                        doSendAccount.setEnabled(true);
                    })
                    .show()).dispatch();
        } else {
            try {
                JSONArray organizationList = UserBehaviour.getMyCustomerIds(email);
                int organizationCount = organizationList.length();
                // For example, a lookup that returns three organizations opens the selection
                // screen, one returns its customerID directly, and zero falls through to
                // finishWithAlert.
                if (organizationCount >= 2) {
                    ActivityBehaviour.with(this)
                            .putMoyeeeExtra("extra_organizationList", organizationList.toString())
                            .setRequestKey((short) 32530).start(SelectOrganizationActivity.class);
                } else if (organizationCount == 1) {
                    JSONObject organizationInfo = JsonValueParser.getJSONObject(organizationList, 0);
                    String customerID = JsonValueParser.getString(organizationInfo, "customerID");
                    if (!customerID.isEmpty()) {
                        new DoResetPasswordBehaviour(customerID).execute();
                    } else {
                        UiBehaviour.instanceOf(this::finishWithAlert).dispatch();
                    }
                } else {
                    UiBehaviour.instanceOf(this::finishWithAlert).dispatch();
                }
            } catch (Exception e) {
                // Any failure during the lookup or parsing is logged and ends with the same done
                // dialog as a successful reset.
                Logout.e(tag, "exception in parsing organizationList", e);
                UiBehaviour.instanceOf(this::finishWithAlert).dispatch();
            }
        }
    }

    private void finishWithAlert() {
        MessageBox.create(this)
                .setTitle(R.string.meetingAccountResetPassword)
                .setMessage(R.string.meetingAccountResetPasswordDone)
                .setPositiveButton(R.string.ids_app_ok, (dialogInterface, i) -> {
                    setResult(Activity.RESULT_OK);
                    finish();
                })
                .show();
    }

    private class DoResetPasswordBehaviour extends WorkBehaviour {
        private final String customerID;

        private DoResetPasswordBehaviour(String customerID) {
            // The ID is trimmed here, so one made only of spaces fails the emptiness check in run.
            this.customerID = customerID.trim();
        }

        @Override
        public void run() {
            // The e-mail is read from the field again at run time rather than passed in, and
            // resetPassword's result is not inspected before the done dialog is dispatched.
            String email = BasicTextUiBehaviour.getViewString(emailArea, "").trim();
            if (!email.isEmpty() && !customerID.isEmpty()) {
                UserBehaviour.resetPassword(customerID, email);
                UiBehaviour.instanceOf(ResetPasswordMeetingActivity.this::finishWithAlert).dispatch();
            }
        }
    }
}
