/*
 * Builds chainable request objects for three meeting operations: scheduling a session, joining
 * one, and moving into one. Each factory returns a new anonymous implementation. Its setters store
 * values in its own fields and return itself, so callers chain setters and finish with create(),
 * enter()/enterScheme() or move(). That final call validates the stored values and hands a task to
 * WorkBehaviour. The task posts to a NetworkGateway endpoint with the customer ID, the user and
 * the hex-encoded member login key from TConfig, then branches on the response's status code.
 * Outcomes reach the caller through a Listener result, dialogs dispatched via UiBehaviour, the
 * failedBehaviour runnable, launcher parameters stored on Main, or an activity started through
 * ActivityBehaviour.
 */
package com.BriteTor.Ta.Behaviour;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.format.DateFormat;
import android.text.method.PasswordTransformationMethod;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.BriteTor.Ta.Crypto.SecureData;
import com.BriteTor.Ta.Main;
import com.BriteTor.Ta.MainActivity;
import com.BriteTor.Ta.Network.NetworkGateway;
import com.BriteTor.Ta.Parser.JsonValueParser;
import com.BriteTor.Ta.R;
import com.BriteTor.Ta.TConfig;
import com.BriteTor.Ta.Threading.UiBehaviour;
import com.BriteTor.Ta.Threading.WorkBehaviour;
import com.BriteTor.Ta.Utils.Constants;
import com.BriteTor.Ta.Utils.Hex;
import com.BriteTor.Ta.Utils.JsonUtils;
import com.BriteTor.Ta.Utils.Logout;
import com.BriteTor.Ta.Utils.MessageBox;
import com.BriteTor.Ta.breakoutPages.ListMeetingActivity;
import com.BriteTor.Ta.breakoutPages.LoginMeetingActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public abstract class TalkBehaviour {
    /**
     * Log tag shared by every Logout call in the nested implementations, which refer to it as
     * TalkBehaviour.tag.
     */
    private static final String tag = "TalkBehaviour";

    /**
     * Builder for scheduling a session; every setter returns the same instance so calls chain, and
     * create() should come last because its task reads the stored fields when it runs.
     */
    public interface Create{
        Create setFlag(String flag);
        Create setSessionID(String sessionID);
        Create setTitle(String title);
        Create setPassword(Editable password);
        /**
         * Takes the start as milliseconds since the epoch, since create() wraps it directly in a
         * java.util.Date.
         */
        Create setStartDateTime(long timeStamp);
        /**
         * Length of the session in milliseconds; create() adds it to the start time to derive the
         * end time.
         */
        Create setPeriod(long remaniningTime);
        /**
         * Reports the outcome through the callback: a nine-digit ID on success, the literal string
         * "900" for that status, or null for every other failure.
         */
        void create(Listener<String> callback);
    }

    /**
     * Returns a fresh builder on each call, so state set on one builder is not seen by another.
     */
    public static Create createCreateBehaviour()
    {
        return new Create() {
            // Stored by create() so the task can report through it; when null, results are
            // silently dropped.
            private Listener<String> callback = null;
            private String title = null;
            // Null means no password, in which case the secreteKey parameter is left out of the
            // request entirely.
            private SecureData password = null;
            // Boxed so that null can mark a value that was never set; create() rejects a null
            // start or period.
            private Long startDateTime = null;
            private Long period = null;
            // Sent as the flag parameter; it stays "I" unless setFlag is called.
            private String flag = "I";
            // Sent as the sessionID parameter; it stays "0" unless setSessionID is called.
            private String SessionID = "0";

            @Override
            public Create setFlag(String flag) { this.flag = flag; return this; }

            @Override
            public Create setSessionID(String sessionID) { this.SessionID = sessionID; return this; }

            @Override
            public Create setTitle(String title) {
                this.title = title; return this;
            }
            @Override
            public Create setPassword(Editable password) {
                // A null Editable clears any earlier password rather than storing an empty one.
                this.password = (password != null) ? SecureData.valueOf(password) : null; return this;
            }
            @Override
            public Create setStartDateTime(long startDateTime) {
                this.startDateTime = startDateTime; return this;
            }
            @Override
            public Create setPeriod(long period) {
                this.period = period; return this;
            }
            @Override
            public void create(Listener<String> callback)
            {
                this.callback = callback;
                // Validation, the request and parsing all run inside this task, so every failure
                // lands in the catch below and is reported as a null result instead of being
                // thrown to the caller.
                WorkBehaviour.instanceOf(() -> {
                    try {
                        // Each check throws, which jumps to the catch, logs, and falls through to
                        // onFinished(null); an empty title counts as unset.
                        if (this.title == null || this.title.isEmpty())
                            throw new Exception("title is empty");
                        if (this.startDateTime == null)
                            throw new Exception("startDateTime is empty");
                        if (this.period == null)
                            throw new Exception("period is empty");

                        // TConfig.getInstance() may return null, and that case is reported like
                        // any other validation failure.
                        TConfig config = TConfig.getInstance();
                        if (config == null)
                            throw new Exception("config is empty");
                        // Customer and user IDs come from the TConfig singleton and must have
                        // non-zero length before any request is built.
                        if (config.getCustomerID().length == 0)
                            throw new Exception("account:customer is empty");
                        if (config.getUserID().length == 0)
                            throw new Exception("account:userID is empty");
                        // Both calendars come from Constants.getServerCalendar, so the strings are
                        // formatted with that calendar's time zone. The end is start plus period:
                        // a start of 1,000,000 ms and a period of 3,600,000 ms gives an end at
                        // 4,600,000 ms, one hour later.
                        Calendar start = Constants.getServerCalendar();
                        Calendar end = Constants.getServerCalendar();
                        start.setTime(new Date(startDateTime));
                        end.setTime(new Date(startDateTime + period));
                        // Both strings use the same pattern, so the server receives start and end
                        // in one format.
                        String startString = DateFormat.format("yyyy-MM-dd kk:mm:ss", start).toString();
                        String endString = DateFormat.format("yyyy-MM-dd kk:mm:ss", end).toString();
                        NetworkGateway gateway = NetworkGateway
                                .queryTo("rest/mobile/setMobileSession");
                        // Every value is sent as bytes; strings go through Constants.getBytes,
                        // while the customer and user IDs are passed as the byte values held by
                        // the config.
                        gateway.putParam("flag", Constants.getBytes(this.flag));
                        // The token is the member login key rendered as hex text and then
                        // converted to bytes, not the raw key bytes.
                        gateway.putParam("customerID", config.getCustomerID().value)
                                .putParam("userID", config.getUserID().value)
                                .putParam("token", Constants.getBytes(Hex.toHex(config.getMemberLoginKey().value)));
                        // Chat, video, control, visibility, count and background fields are fixed
                        // constants here; only the flag, session ID, title, times and template ID
                        // vary per call.
                        gateway.putParam("sessionID", Constants.getBytes(this.SessionID))
                                .putParam("title", Constants.getBytes(this.title))
                                .putParam("startTime", Constants.getBytes(startString))
                                .putParam("endTime", Constants.getBytes(endString))
                                .putParam("enableChat", Constants.getBytes("1"))
                                .putParam("enableMyVideoOn", Constants.getBytes("1"))
                                .putParam("enableAutoVideoOn", Constants.getBytes("1"))
                                .putParam("enableFreeControlTrans", Constants.getBytes("0"))
                                .putParam("templateID", Constants.getBytes(config.getDefaultTemplateID()))
                                .putParam("isPublic", Constants.getBytes("1"))
                                .putParam("videoCount", Constants.getBytes("16"))
                                .putParam("backgroundID", Constants.getBytes("00"));
                        if (this.password != null)
                            gateway.putParam("secreteKey", this.password.value);
                        // A null parsed body skips both status branches and ends in
                        // onFinished(null).
                        JSONObject result = gateway.post().asJSONObject();
                        if (result != null) {
                            // Status is read as a string, so "200" and "900" are compared
                            // textually; a missing status key throws and is reported as null.
                            String ans = result.getString("status");
                            if (ans.equals("200")) {
                                // Trace: an extID of "4567" becomes "000004567"; an ID already
                                // nine or more characters long is kept unchanged.
                                String extID = result.getJSONObject("sessionInfo").getString("extID");
                                // pad extID with leading zeros to nine digits
                                while (extID.length() < 9)
                                    extID = "0" + extID;

                                // Each reported path returns here so the trailing onFinished(null)
                                // is not called a second time.
                                if (this.callback != null)
                                    this.callback.onFinished(extID);
                                return;
                            }
                            else if (ans.equals("900")){
                                // Status 900 is passed through as the literal string "900" so the
                                // caller can tell it apart from a general failure, which arrives
                                // as null.
                                if (this.callback != null)
                                    this.callback.onFinished("900");
                                return;
                            }
                        }
                    } catch (Exception e) {
                        Logout.e(TalkBehaviour.tag, "exception in TalkBehaviour.Create.create()", e);
                    }
                    // Reached after any thrown exception, a null body, or a status other than
                    // "200" and "900".
                    if (this.callback != null)
                        this.callback.onFinished(null);
                }).execute();
            }
        };
    }

    /**
     * Builder for joining a session by its external ID; sessionID, email and alias are required,
     * while failedBehaviour and the previous activity are optional.
     */
    public interface Enter{
        Enter setSessionID(String sessionID);
        Enter setEmail(String email);
        Enter setAlias(String alias);
        /**
         * Runs when a join attempt ends in failure, including after error dialogs are acknowledged
         * and when the password prompt is cancelled.
         */
        Enter setFailedBehaviour(Runnable failedBehaviour);
        /**
         * Decides which "from" extra is passed to MainActivity on success.
         */
        Enter setPreviousAct(Class<?> previousAct);
        /**
         * Both entry points share the same validation and flow; enter() additionally sets the
         * session info's shareable value before requesting.
         */
        void enter();
        void enterScheme();
    }
    /**
     * The activity is captured for the builder's lifetime and used for resources, dialogs and
     * starting activities.
     */
    public static Enter createEnterBehaviour(Activity value){
        return new Enter() {
            private final Activity activity = value;
            private String sessionID = null;
            private String email = null;
            private String alias = null;
            private Runnable failedBehaviour = null;
            private Class<?> previousActivity = null;

            @Override
            public Enter setSessionID(String sessionID) {
                this.sessionID = sessionID;
                return this;
            }
            @Override
            public Enter setEmail(String email) {
                this.email = email;
                return this;
            }
            @Override
            public Enter setAlias(String alias) {
                this.alias = alias;
                return this;
            }
            @Override
            public Enter setFailedBehaviour(Runnable failedBehaviour) {
                this.failedBehaviour = failedBehaviour;
                return this;
            }
            @Override
            public Enter setPreviousAct(Class<?> previousAct) {
                this.previousActivity = previousAct;
                return this;
            }

            @Override
            public void enter() {
                // Fields are checked in the order session ID, email, alias. The first missing one
                // only prints a stack trace, so no request is made and failedBehaviour is not run.
                if (this.sessionID == null || this.sessionID.isEmpty()) {
                    new Exception("sessionId is not set").printStackTrace();
                }
                else if (this.email == null || this.email.isEmpty()) {
                    new Exception("email is not set").printStackTrace();
                }
                else if (this.alias == null || this.alias.isEmpty()) {
                    new Exception("alias is not set").printStackTrace();
                }
                else {
                    // The first attempt sends a SecureData wrapping null bytes; if the server
                    // answers 402, the user is asked for a password and the attempt repeats with
                    // it.
                    WorkBehaviour.instanceOf(() -> {
                                try {
                                    enterMeeting(new SecureData((byte[])null));
                                } catch (Exception e) {
                                    // Exceptions thrown out of enterMeeting are only logged here;
                                    // no dialog is shown and failedBehaviour is not run.
                                    Logout.e(TalkBehaviour.tag, "exception in enterMeeting()", e);
                                }
                            }
                    ).execute();
                }
            }

            @Override
            public void enterScheme() {
                // Same checks as enter(); the difference is the method started below, which does
                // not set the shareable value.
                if (this.sessionID == null || this.sessionID.isEmpty()) {
                    new Exception("sessionId is not set").printStackTrace();
                }
                else if (this.email == null || this.email.isEmpty()) {
                    new Exception("email is not set").printStackTrace();
                }
                else if (this.alias == null || this.alias.isEmpty()) {
                    new Exception("alias is not set").printStackTrace();
                }
                else {
                    WorkBehaviour.instanceOf(() -> {
                                try {
                                    enterMeetingForScheme(new SecureData((byte[])null));
                                } catch (Exception e) {
                                    Logout.e(TalkBehaviour.tag, "exception in enterMeeting()", e);
                                }
                            }
                    ).execute();
                }
            }

            // Fetches session info by external ID with the given password, then branches on
            // status. 200 prepares launcher parameters and opens MainActivity, 402 prompts for a
            // password and calls this method again, 401 and 900 lead to the login screen, and
            // anything else shows a general error.
            private void enterMeetingForScheme(final SecureData password)
            {
                TConfig config = TConfig.getInstance();
                Logout.d(TalkBehaviour.tag,"start enterMeeting(extID:" + this.sessionID + ")");
                // sessionID is sent as 0 and the meeting is identified by extID; secreteKey
                // carries the password bytes, which are null on the first attempt.
                JSONObject sessionInfo = NetworkGateway.queryTo("rest/mobile/getSessionInfoBySessionID")
                        .putParam("customerID", config.getCustomerID().value)
                        .putParam("sessionID", 0)
                        .putParam("extID", Constants.getBytes(this.sessionID))
                        .putParam("userID", Constants.getBytes(this.email))
                        .putParam("token", Constants.getBytes(Hex.toHex(config.getMemberLoginKey().value)))
                        .putParam("secreteKey", password.value)
                        .post().asJSONObject();
                // A null body goes to the else branch below and shows the general join error
                // without inspecting any status.
                if (sessionInfo != null)
                    switch (JsonValueParser.getInteger(sessionInfo, "status")) {
                        case 200:
                            Logout.d(TalkBehaviour.tag,"result of getSessionInfoBySessionID:" + sessionInfo);
                            // Parsing and navigation run in a further WorkBehaviour task. Any
                            // exception here, including the not-on-time case, ends in the catch,
                            // which shows e.getMessage() and runs failedBehaviour once OK is
                            // tapped.
                            WorkBehaviour.instanceOf(() -> {
                                        try {
                                            HashMap<String, String> param = new HashMap<String, String>();
                                            // dts_param is copied first and client_param second,
                                            // so for a key present in both, the client_param value
                                            // wins.
                                            JSONObject dts_param = JsonValueParser.getJSONObject(sessionInfo, "dts_param");
                                            if (dts_param != null)
                                                param.putAll(JsonUtils.toMap(dts_param));
                                            JSONObject client_param = JsonValueParser.getJSONObject(sessionInfo, "client_param");
                                            if (client_param != null)
                                                param.putAll(JsonUtils.toMap(client_param));
                                            // user_id and user_name come from the builder, not the
                                            // server, and are written after both merges so they
                                            // override any server values with those keys.
                                            param.put("user_id", this.email);
                                            param.put("user_name", this.alias);

                                            // isontime must equal exactly 1; any other value
                                            // throws NotOnTimeException with a localized message
                                            // that the catch displays.
                                            int qualification = JsonValueParser.getInteger(client_param, "isontime");
                                            Resources res = this.activity.getResources();
                                            if (qualification != 1) {
                                                throw new NotOnTimeException(res.getString(R.string.meetingJoinMeetingStatusErrorInvalidTime));
                                            }

                                            String breakoutStringValue = param.get("breakout_enable");
                                            String examUrl = param.get("exam_url");
                                            boolean breakoutValue;
                                            boolean isTest;
                                            Logout.d(TalkBehaviour.tag, "breakoutStringValue = " +breakoutStringValue);
                                            // A missing breakout_enable defaults to "0".
                                            // Surrounding spaces are trimmed, so " 1 " counts as
                                            // enabled, while a non-numeric value throws
                                            // NumberFormatException and lands in the catch.
                                            breakoutValue = Integer.parseInt((breakoutStringValue != null) ? breakoutStringValue.trim() : "0") == 1;
                                            // Any non-empty exam_url marks the session as a test.
                                            isTest = (examUrl != null) && !examUrl.equalsIgnoreCase("");
                                            // Breakout or test sessions need a member login key.
                                            // Without one the user sees the license error, and the
                                            // return leaves the launcher parameters unset so
                                            // nothing from this response is stored.
                                            if ((breakoutValue || isTest) && !TConfig.getInstance().isMemberLoginKeyExist()) {
                                                UiBehaviour.instanceOf(() -> MessageBox
                                                        .create(this.activity)
                                                        .setMessage(R.string.meetingJoinMeetingStatusErrorInvalidLicense)
                                                        .setPositiveButton(R.string.ids_app_ok, (dialog, which) -> {
                                                            WorkBehaviour.executeSafe(this.failedBehaviour);
                                                            // Starting the login activity is queued as its own
                                                            // WorkBehaviour task after failedBehaviour has been
                                                            // passed to executeSafe.
                                                            WorkBehaviour.instanceOf(() -> ActivityBehaviour.with(this.activity).setRequestKey((short) 0x7F11).start(LoginMeetingActivity.class)).execute();
                                                        })
                                                        .show()
                                                ).dispatch();
                                                return;
                                            }

                                            // The parameters are stored on Main before
                                            // MainActivity is started, so they are already in
                                            // place when that activity launches.
                                            Main.getInstance().setLauncherParam(param);
                                            Main.getInstance().getSessionInfo().initLastUserCode();

                                            // Only ListMeetingActivity yields
                                            // "ListMeetingActivity"; any other class, including an
                                            // unset null, yields "FrontMeetingActivity".
                                            if(this.previousActivity == ListMeetingActivity.class){
                                                ActivityBehaviour.with(this.activity)
                                                        .putMoyeeeExtra("from", "ListMeetingActivity")
                                                        .start(MainActivity.class);
                                            } else {
                                                ActivityBehaviour.with(this.activity)
                                                        .putMoyeeeExtra("from", "FrontMeetingActivity")
                                                        .start(MainActivity.class);
                                            }
                                        } catch (Exception e) {
                                            Logout.e(TalkBehaviour.tag, "exception in Enter.enterMeeting()", e);
                                            // The dialog shows the exception's own message, which
                                            // for NotOnTimeException is the localized invalid-time
                                            // text.
                                            MessageBox
                                                    .create(this.activity)
                                                    .setMessage(e.getMessage())
                                                    .setPositiveButton(R.string.ids_app_ok, (dialog, which) -> {
                                                        WorkBehaviour.executeSafe(this.failedBehaviour);
                                                    })
                                                    .show();
                                        }
                                    }
                            ).execute();
                            break;
                        // Wrong or missing password: the prompt text depends on whether the
                        // password just sent equals SecureData.empty, so a first attempt and a
                        // retry can show different messages.
                        case 402:
                            Logout.e(TalkBehaviour.tag,"exception in getSessionInfoBySessionID:" + JsonValueParser.getInteger(sessionInfo, "status") + " wrong password");
                            UiBehaviour.instanceOf(()-> {
                                int id = password.equals(SecureData.empty) ?
                                        R.string.ids_conference_0003 : R.string.ids_conference_0006;
                                // Single-line masked field whose keyboard action is Send, so the
                                // user can submit from the keyboard as well as with OK.
                                EditText editText = new EditText(this.activity);
                                editText.setMaxLines(1);
                                editText.setTransformationMethod(new PasswordTransformationMethod());
                                editText.setImeOptions(EditorInfo.IME_ACTION_SEND);
                                MessageBox
                                        .create(this.activity)
                                        .setMessage(id)
                                        .setView(editText)
                                        .setPositiveButton(R.string.ids_app_ok, (dialog, which) -> {
                                            // Each submission starts a new request with the typed
                                            // text; this repeats until the server stops answering
                                            // 402 or the user cancels.
                                            WorkBehaviour.instanceOf(() -> enterMeetingForScheme(SecureData.valueOf(editText.getText()))).execute();
                                        })
                                        .setNegativeButton(R.string.ids_app_cancel, (dialog, which) -> {
                                            // Cancelling ends the join and runs failedBehaviour
                                            // without another request.
                                            WorkBehaviour.executeSafe(this.failedBehaviour);
                                        })
                                        .setOnCreateListener((dialog) -> {
                                            // The editor listener is attached once the dialog
                                            // exists because the handler needs the dialog in order
                                            // to dismiss it; it hides the keyboard, dismisses, and
                                            // resubmits just as the OK button does.
                                            editText.setOnEditorActionListener((textView, action, keyEvent) -> {
                                                InputMethodManager imm = (InputMethodManager)this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                                                dialog.dismiss();
                                                WorkBehaviour.instanceOf(() -> enterMeetingForScheme(SecureData.valueOf(editText.getText()))).execute();
                                                // Returning true consumes the editor action so no
                                                // default handling follows.
                                                return true;
                                            });
                                        })
                                        .show();
                            }).dispatch();
                            break;
                        // Status 401 shows the license error and, after OK, runs failedBehaviour
                        // and starts LoginMeetingActivity with the same request key as the other
                        // login redirects.
                        case 401:
                            Logout.e(TalkBehaviour.tag,"exception in getSessionInfoBySessionID:" + JsonValueParser.getInteger(sessionInfo, "status"));
                            UiBehaviour.instanceOf(()-> MessageBox
                                    .create(this.activity)
                                    .setMessage(R.string.meetingJoinMeetingStatusErrorInvalidLicense)
                                    .setPositiveButton(R.string.ids_app_ok, (dialog, which) -> {
                                        WorkBehaviour.executeSafe(this.failedBehaviour);
                                        WorkBehaviour.instanceOf(() -> ActivityBehaviour.with(this.activity).setRequestKey((short) 0x7F11).start(LoginMeetingActivity.class)).execute();
                                    })
                                    .show()
                            ).dispatch();
                            break;
                        case 900:
                            // Authorization is cleared before the dialog appears, so it is already
                            // reset whether or not the user taps OK.
                            TConfig.getInstance().setAuthorization(null);
                            UiBehaviour.instanceOf(()-> MessageBox
                                    .create(this.activity)
                                    .setMessage(R.string.ids_app_0108)
                                    .setPositiveButton(R.string.ids_app_ok,(dialog,which) -> {
                                        WorkBehaviour.executeSafe(this.failedBehaviour);
                                        WorkBehaviour.instanceOf(() -> ActivityBehaviour.with(this.activity).setRequestKey((short) 0x7F11).start(LoginMeetingActivity.class)).execute();
                                    }
                                    )
                                    .show()
                            ).dispatch();
                            break;
                        // Any other status shows the general join error; failedBehaviour runs only
                        // after OK is tapped.
                        default:
                            Logout.e(TalkBehaviour.tag,"exception in getSessionInfoBySessionID:" + JsonValueParser.getInteger(sessionInfo, "status"));
                            UiBehaviour.instanceOf(()-> MessageBox
                                    .create(this.activity)
                                    .setMessage(R.string.meetingJoinMeetingStatusError)
                                    .setPositiveButton(R.string.ids_app_ok, (dialog, which) -> {
                                        WorkBehaviour.executeSafe(this.failedBehaviour);
                                    })
                                    .show()
                            ).dispatch();
                            break;
                    }
                else
                    UiBehaviour.instanceOf(()-> MessageBox
                            .create(this.activity)
                            .setMessage(R.string.meetingJoinMeetingStatusError)
                            .setPositiveButton(R.string.ids_app_ok, (dialog, which) -> {
                                WorkBehaviour.executeSafe(this.failedBehaviour);
                            })
                            .show()
                    ).dispatch();
            }

            // Same request and status handling as enterMeetingForScheme, preceded by setting the
            // session info's shareable value to "1"; the 402 prompt resubmits through this method,
            // so every retry sets it again.
            private void enterMeeting(final SecureData password)
            {
                TConfig config = TConfig.getInstance();
                // Set before the request is sent, so the value stays "1" even when the join later
                // fails.
                Main.getInstance().getSessionInfo().setShareable("1");
                Logout.d(TalkBehaviour.tag,"start enterMeeting(extID:" + this.sessionID + ")");
                JSONObject sessionInfo = NetworkGateway.queryTo("rest/mobile/getSessionInfoBySessionID")
                        .putParam("customerID", config.getCustomerID().value)
                        .putParam("sessionID", 0)
                        .putParam("extID", Constants.getBytes(this.sessionID))
                        .putParam("userID", Constants.getBytes(this.email))
                        .putParam("token", Constants.getBytes(Hex.toHex(config.getMemberLoginKey().value)))
                        .putParam("secreteKey", password.value)
                        .post().asJSONObject();
                // As in the scheme variant, a null body shows the general join error with no
                // status check.
                if (sessionInfo != null)
                    switch (JsonValueParser.getInteger(sessionInfo, "status")) {
                        case 200:
                            Logout.d(TalkBehaviour.tag,"result of getSessionInfoBySessionID:" + sessionInfo);
                            WorkBehaviour.instanceOf(() -> {
                                        try {
                                            HashMap<String, String> param = new HashMap<String, String>();
                                            JSONObject dts_param = JsonValueParser.getJSONObject(sessionInfo, "dts_param");
                                            if (dts_param != null)
                                                param.putAll(JsonUtils.toMap(dts_param));
                                            JSONObject client_param = JsonValueParser.getJSONObject(sessionInfo, "client_param");
                                            if (client_param != null)
                                                param.putAll(JsonUtils.toMap(client_param));
                                            param.put("user_id", this.email);
                                            param.put("user_name", this.alias);

                                            int qualification = JsonValueParser.getInteger(client_param, "isontime");
                                            Resources res = this.activity.getResources();
                                            if (qualification != 1) {
                                                throw new NotOnTimeException(res.getString(R.string.meetingJoinMeetingStatusErrorInvalidTime));
                                            }

                                            String breakoutStringValue = param.get("breakout_enable");
                                            String examUrl = param.get("exam_url");
                                            boolean breakoutValue;
                                            boolean isTest;
                                            Logout.d(TalkBehaviour.tag, "breakoutStringValue = " +breakoutStringValue);
                                            // Worked cases: a null breakout_enable gives 0 and
                                            // false, "1" gives true, and "2" gives false.
                                            breakoutValue = Integer.parseInt((breakoutStringValue != null) ? breakoutStringValue.trim() : "0") == 1;
                                            isTest = (examUrl != null) && !examUrl.equalsIgnoreCase("");
                                            if ((breakoutValue || isTest) && !TConfig.getInstance().isMemberLoginKeyExist()) {
                                                UiBehaviour.instanceOf(() -> MessageBox
                                                        .create(this.activity)
                                                        .setMessage(R.string.meetingJoinMeetingStatusErrorInvalidLicense)
                                                        .setPositiveButton(R.string.ids_app_ok, (dialog, which) -> {
                                                            WorkBehaviour.executeSafe(this.failedBehaviour);
                                                            WorkBehaviour.instanceOf(() -> ActivityBehaviour.with(this.activity).setRequestKey((short) 0x7F11).start(LoginMeetingActivity.class)).execute();
                                                        })
                                                        .show()
                                                ).dispatch();
                                                return;
                                            }

                                            Main.getInstance().setLauncherParam(param);
                                            // initLastUserCode runs only on the success path and
                                            // only after the launcher parameters have been stored.
                                            Main.getInstance().getSessionInfo().initLastUserCode();

                                            if(this.previousActivity == ListMeetingActivity.class){
                                                ActivityBehaviour.with(this.activity)
                                                        .putMoyeeeExtra("from", "ListMeetingActivity")
                                                        .start(MainActivity.class);
                                            } else {
                                                ActivityBehaviour.with(this.activity)
                                                        .putMoyeeeExtra("from", "FrontMeetingActivity")
                                                        .start(MainActivity.class);
                                            }
                                        } catch (Exception e) {
                                            Logout.e(TalkBehaviour.tag, "exception in Enter.enterMeeting()", e);
                                            MessageBox
                                                    .create(this.activity)
                                                    .setMessage(e.getMessage())
                                                    .setPositiveButton(R.string.ids_app_ok, (dialog, which) -> {
                                                        WorkBehaviour.executeSafe(this.failedBehaviour);
                                                    })
                                                    .show();
                                        }
                                    }
                            ).execute();
                            break;
                        // The password prompt matches the scheme variant except that each
                        // resubmission calls enterMeeting.
                        case 402:
                            Logout.e(TalkBehaviour.tag,"exception in getSessionInfoBySessionID:" + JsonValueParser.getInteger(sessionInfo, "status") + " wrong password");
                            UiBehaviour.instanceOf(()-> {
                                int id = password.equals(SecureData.empty) ?
                                        R.string.ids_conference_0003 : R.string.ids_conference_0006;
                                EditText editText = new EditText(this.activity);
                                editText.setMaxLines(1);
                                editText.setTransformationMethod(new PasswordTransformationMethod());
                                editText.setImeOptions(EditorInfo.IME_ACTION_SEND);
                                MessageBox
                                        .create(this.activity)
                                        .setMessage(id)
                                        .setView(editText)
                                        .setPositiveButton(R.string.ids_app_ok, (dialog, which) -> {
                                            WorkBehaviour.instanceOf(() -> enterMeeting(SecureData.valueOf(editText.getText()))).execute();
                                        })
                                        .setNegativeButton(R.string.ids_app_cancel, (dialog, which) -> {
                                            WorkBehaviour.executeSafe(this.failedBehaviour);
                                        })
                                        .setOnCreateListener((dialog) -> {
                                            editText.setOnEditorActionListener((textView, action, keyEvent) -> {
                                                InputMethodManager imm = (InputMethodManager)this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                                                dialog.dismiss();
                                                WorkBehaviour.instanceOf(() -> enterMeeting(SecureData.valueOf(editText.getText()))).execute();
                                                return true;
                                            });
                                        })
                                        .show();
                            }).dispatch();
                            break;
                        case 401:
                            Logout.e(TalkBehaviour.tag,"exception in getSessionInfoBySessionID:" + JsonValueParser.getInteger(sessionInfo, "status"));
                            UiBehaviour.instanceOf(()-> MessageBox
                                    .create(this.activity)
                                    .setMessage(R.string.meetingJoinMeetingStatusErrorInvalidLicense)
                                    .setPositiveButton(R.string.ids_app_ok, (dialog, which) -> {
                                        WorkBehaviour.executeSafe(this.failedBehaviour);
                                        WorkBehaviour.instanceOf(() -> ActivityBehaviour.with(this.activity).setRequestKey((short) 0x7F11).start(LoginMeetingActivity.class)).execute();
                                    })
                                    .show()
                            ).dispatch();
                            break;
                        case 900:
                            TConfig.getInstance().setAuthorization(null);
                            UiBehaviour.instanceOf(()-> MessageBox
                                    .create(this.activity)
                                    .setMessage(R.string.ids_app_0108)
                                    .setPositiveButton(R.string.ids_app_ok,(dialog, which) -> {
                                        WorkBehaviour.executeSafe(this.failedBehaviour);
                                        WorkBehaviour.instanceOf(() -> ActivityBehaviour.with(this.activity).setRequestKey((short) 0x7F11).start(LoginMeetingActivity.class)).execute();
                                    }
                                    )
                                    .show()
                            ).dispatch();
                            break;
                        default:
                            Logout.e(TalkBehaviour.tag,"exception in getSessionInfoBySessionID:" + JsonValueParser.getInteger(sessionInfo, "status"));
                            UiBehaviour.instanceOf(()-> MessageBox
                                    .create(this.activity)
                                    .setMessage(R.string.meetingJoinMeetingStatusError)
                                    .setPositiveButton(R.string.ids_app_ok, (dialog, which) -> {
                                        WorkBehaviour.executeSafe(this.failedBehaviour);
                                    })
                                    .show()
                            ).dispatch();
                            break;
                    }
                else
                    UiBehaviour.instanceOf(()-> MessageBox
                            .create(this.activity)
                            .setMessage(R.string.meetingJoinMeetingStatusError)
                            .setPositiveButton(R.string.ids_app_ok, (dialog, which) -> {
                                WorkBehaviour.executeSafe(this.failedBehaviour);
                            })
                            .show()
                    ).dispatch();
            }
        };
    }

    /**
     * Builder for moving into a session by its session ID; only sessionID and email are required,
     * and it has no alias, password or previous activity.
     */
    public interface Move {
        Move setSessionID(String sessionID);
        Move setEmail(String email);
        Move setFailedBehaviour(Runnable failedBehaviour);
        void move();
    }
    public static Move createMoveBehaviour(Activity value){
        return new Move() {
            private final Activity activity = value;
            private String sessionID = null;
            private String email = null;
            private Runnable failedBehaviour = null;

            @Override
            public Move setSessionID(String sessionID) {
                this.sessionID = sessionID;
                return this;
            }
            @Override
            public Move setEmail(String email) {
                this.email = email;
                return this;
            }
            @Override
            public Move setFailedBehaviour(Runnable failedBehaviour) {
                this.failedBehaviour = failedBehaviour;
                return this;
            }

            @Override
            public void move() {
                // Validation failures only print a stack trace; the request is not made and
                // failedBehaviour is not run.
                if (this.sessionID == null || this.sessionID.isEmpty()) {
                    new Exception("sessionId is not set").printStackTrace();
                }
                else if (this.email == null || this.email.isEmpty()) {
                    new Exception("email is not set").printStackTrace();
                }
                else {
                    WorkBehaviour.instanceOf(()-> moveMeeting()).execute();
                }
            }

            // Unlike the Enter flow, the session is identified by the sessionID parameter rather
            // than extID, no password is sent, and 402 gets no special handling.
            private void moveMeeting()
            {
                TConfig config = TConfig.getInstance();
                JSONObject sessionInfo = NetworkGateway.queryTo("rest/mobile/getSessionInfoBySessionID")
                        .putParam("customerID", config.getCustomerID().value)
                        .putParam("sessionID", Constants.getBytes(this.sessionID))
                        .putParam("userID", Constants.getBytes(this.email))
                        .putParam("token", Constants.getBytes(Hex.toHex(config.getMemberLoginKey().value)))
                        .post().asJSONObject();
                // A null body runs failedBehaviour without showing any dialog.
                if (sessionInfo != null)
                    switch (JsonValueParser.getInteger(sessionInfo, "status")) {
                        case 200:
                            Logout.d(TalkBehaviour.tag,"result of getSessionInfoBySessionID:" + sessionInfo);
                            WorkBehaviour.instanceOf(() -> {
                                        try {
                                            // Merging order matches the Enter flow, but no user_id
                                            // or user_name is added and isontime is not checked.
                                            HashMap<String, String> param = new HashMap<String, String>();
                                            JSONObject dts_param = JsonValueParser.getJSONObject(sessionInfo, "dts_param");
                                            if (dts_param != null)
                                                param.putAll(JsonUtils.toMap(dts_param));
                                            JSONObject client_param = JsonValueParser.getJSONObject(sessionInfo, "client_param");
                                            if (client_param != null)
                                                param.putAll(JsonUtils.toMap(client_param));

                                            // Instead of starting an activity, storing the
                                            // parameters is followed directly by
                                            // Main.doConferenceConnect.
                                            Main.getInstance().setLauncherParam(param);
                                            Main.getInstance().doConferenceConnect();
                                        } catch (Exception e) {
                                            // A failure here runs failedBehaviour without a
                                            // dialog, unlike the Enter flow, which shows the
                                            // exception message first.
                                            Logout.e(TalkBehaviour.tag, "exception in Enter.enterMeeting()", e);
                                            WorkBehaviour.executeSafe(this.failedBehaviour);
                                        }
                                    }
                            ).execute();
                            break;
                        case 900:
                            // As in the Enter flow, authorization is cleared before the dialog,
                            // and after OK the login activity is started.
                            TConfig.getInstance().setAuthorization(null);
                            UiBehaviour.instanceOf(()-> MessageBox
                                    .create(this.activity)
                                    .setMessage(R.string.ids_app_0108)
                                    .setPositiveButton(R.string.ids_app_ok,(dialog, which) -> {
                                                WorkBehaviour.executeSafe(this.failedBehaviour);
                                                WorkBehaviour.instanceOf(() -> ActivityBehaviour.with(this.activity).setRequestKey((short) 0x7F11).start(LoginMeetingActivity.class)).execute();
                                            }
                                    )
                                    .show()
                            ).dispatch();
                            break;
                        // Any other status, including 401 and 402, is logged and runs
                        // failedBehaviour without a dialog.
                        default:
                            Logout.e(TalkBehaviour.tag,"exception in getSessionInfoBySessionID:" + JsonValueParser.getInteger(sessionInfo, "status"));
                            WorkBehaviour.executeSafe(this.failedBehaviour);
                            break;
                    }
                else
                    WorkBehaviour.executeSafe(this.failedBehaviour);
            }
        };
    }

    /**
     * Single-method callback that Create uses to deliver its String result.
     */
    public interface Listener<ARG_T>{
        void onFinished(ARG_T arg);
    }

    /**
     * Raised when client_param's isontime is not 1; its message is the localized text shown to the
     * user by the catch in the Enter flows.
     */
    static class NotOnTimeException extends Exception {
        NotOnTimeException(String msg) {
            super(msg);
        }
    }

}
