/*
 * Wraps the app's account and meeting REST calls. Each method builds a request with
 * NetworkGateway.queryTo(path), adds byte-array parameters with putParam, posts it and parses the
 * reply as JSON. Exceptions are caught inside the method and turned into a fallback value. signIn3
 * creates a fresh member login key and sends it as the token. The other session calls read a
 * customer ID, user ID and member login key from the TConfig singleton, and send the key
 * hex-encoded as their token.
 */
package com.BriteTor.Ta.Behaviour;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.BriteTor.Ta.Crypto.SecureData;
import com.BriteTor.Ta.Main;
import com.BriteTor.Ta.Network.NetworkGateway;
import com.BriteTor.Ta.R;
import com.BriteTor.Ta.TConfig;
import com.BriteTor.Ta.Utils.Constants;
import com.BriteTor.Ta.Utils.Hex;
import com.BriteTor.Ta.Utils.Logout;

import java.nio.charset.StandardCharsets;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UserBehaviour {
    private final static String tag = "UserBehaviour";

    /**
     * Login settings from the server: whether one-time passwords are enabled, and the version
     * string read from the "android" key.
     */
    public static class Environment {
        public final boolean enableOTP;
        public final String version;

        private Environment(final boolean enableOTP, final String version) {
            this.enableOTP = enableOTP;
            this.version = version;
        }
    }

    /**
     * A null reply, a missing key or a network error yields enableOTP false and a null version
     * instead of an exception.
     */
    public static Environment loadEnvironment() {
        try {
            final JSONObject root = NetworkGateway.queryTo("rest/mobile/getLoginEnvironment").post().asJSONObject();
            if (root != null) {
                final boolean enableOTP = root.getBoolean("enableOTP");
                final String version = root.getString("android");
                return new Environment(enableOTP, version);
            }
        } catch (Exception e) {
            Logout.e(tag, "exception in loadEnvironment()", e);
        }

        return new Environment(false, null);
    }

    /**
     * Stores the templateID of the first entry as the default template. An empty list, or any
     * failure, leaves the current default unchanged.
     */
    public static void loadMeetingTemplate() {
        try {
            final JSONObject root = NetworkGateway.queryTo("rest/mobile/getTemplateList").post().asJSONObject();
            if (root != null) {
                final JSONArray templates = root.getJSONArray("templates");
                if (templates.length() > 0) {
                    final String templateID = templates.getJSONObject(0).getString("templateID");
                    TConfig.getInstance().setDefaultTemplateID(templateID);
                }
            }
        } catch (Exception e) {
            Logout.e(tag, "exception in loadMeetingTemplate()", e);
        }
    }

    /**
     * Result of a sign-in. On success, status is 200 and every field is filled. A non-200 server
     * status is kept with empty strings and a null token. Status 0 means no usable reply was
     * parsed.
     */
    public static class LicenseInfo {
        public final String customerID;
        public final String customerName;
        public final String userID;
        public final String userName;
        /**
         * Raw bytes of the login key that was sent, hex-encoded, as the token. It is null unless
         * status is 200.
         */
        public final byte[] loginToken;
        public final String permission;

        public final int status;

        private LicenseInfo() {
            this.status = 0;
            this.customerID = "";
            this.customerName = "";
            this.userID = "";
            this.userName = "";
            this.loginToken = null;
            this.permission = "";
        }

        private LicenseInfo(final int status) {
            this.status = status;
            this.customerID = "";
            this.customerName = "";
            this.userID = "";
            this.userName = "";
            this.loginToken = null;
            this.permission = "";
        }

        private LicenseInfo(final String customerID, final String customerName,
                            final String userID, final String userName,
                            final byte[] loginToken, final String permission
        ) {
            this.status = 200;
            this.customerID = customerID;
            this.customerName = customerName;
            this.userID = userID;
            this.userName = userName;
            this.loginToken = loginToken;
            this.permission = permission;
        }
    }

    /**
     * Posts the e-mail as userID and returns the reply as a JSON array. If an exception is caught,
     * an empty array is returned instead.
     */
    public static JSONArray getMyCustomerIds(@NonNull final String email) {
        try {
            final JSONArray root = NetworkGateway.queryTo("rest/mobile/getMyCustomerIDs")
                    .putParam("userID", Constants.getBytes(email))
                    .post().asJSONArray();
            return root;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new JSONArray();
    }

    /**
     * The login key is generated before the request, so the same bytes are both sent as hex text
     * and returned in LicenseInfo on success. The password bytes in userPW are sent as they are.
     */
    public static LicenseInfo signIn3(@NonNull String customerID, @NonNull String userID, @NonNull final SecureData userPW) {
        final SecureData token = TConfig.generateMemberLoginKey();
        try {
            final JSONObject root = NetworkGateway.queryTo("rest/mobile/userLogin")
                    .putParam("customerID", Constants.getBytes(customerID))
                    .putParam("userID", Constants.getBytes(userID))
                    .putParam("token", Constants.getBytes(Hex.toHex(token.value)))
                    .putParam("pwd", userPW.value)
                    .post().asJSONObject();
            if (root != null) {
                final int status = root.getInt("status");
                // Any server status other than 200 stops here and is kept in LicenseInfo.status,
                // without reading the member fields.
                if (status != 200)
                    return new LicenseInfo(status);

                // Every memberInfo field is required. A missing one throws JSONException, which
                // the catch turns into a status-0 result.
                final JSONObject memberInfo = root.getJSONObject("memberInfo");
                final String _CUSTOMERID = memberInfo.getString("customerID");
                final String _CUSTOMERNAME = memberInfo.getString("customerName");
                final String _USERID = memberInfo.getString("userID");
                final String _USERNAME = memberInfo.getString("userName");
                final String permission = memberInfo.getString("permission");

                return new LicenseInfo(_CUSTOMERID, _CUSTOMERNAME, _USERID, _USERNAME, token.value, permission);
            }
        } catch (Exception e) {
            Logout.e(tag, "exception in signIn()", e);
            return new LicenseInfo();
        }
        return new LicenseInfo();
    }

    /**
     * No request is made. The returned empty LicenseInfo, with status 0, stands for the signed-out
     * state.
     */
    public static LicenseInfo signOut() {
        return new LicenseInfo();
    }

    /**
     * The reply is not read and failures are only logged, so the caller gets no indication of
     * success.
     */
    public static void resetPassword(@NonNull String customerID, @NonNull String userID) {
        try {
            NetworkGateway.queryTo("rest/mobile/findPwd")
                    .putParam("customerID", Constants.getBytes(customerID))
                    .putParam("userID", Constants.getBytes(userID))
                    .post();
        } catch (Exception e) {
            Logout.e(tag, "exception in resetPassword()", e);
        }
    }

    /**
     * Returns true only when the server answers with status 200. It first converts the stored
     * login key; if that gives no bytes, it treats the session as a guest login, skips the request
     * and returns false.
     */
    public static boolean refreshToken() {
        try {
            Logout.i(tag, "--> refreshToken()");
            final TConfig context = TConfig.getInstance();
            // The token is the key's hex text passed through Constants.getBytes, the same encoding
            // every other call here uses to send it.
            final byte[] loginToken = Constants.getBytes(Hex.toHex(context.getMemberLoginKey().value));
            if (loginToken == null || loginToken.length <= 0) {
                Logout.i(tag, "guest login : refreshToken is not necessary");
                return false;
            }

            final JSONObject root = NetworkGateway.queryTo("rest/mobile/refreshToken")
                    .putParam("customerID", context.getCustomerID().value)
                    .putParam("userID", context.getUserID().value)
                    .putParam("token", Constants.getBytes(Hex.toHex(context.getMemberLoginKey().value)))
                    .post().asJSONObject();
            if (root == null)
                return false;

            final int status = root.getInt("status");
            return (status == 200);
        } catch (Exception e) {
            Logout.e(tag, "exception in refreshToken()", e);
            return false;
        }
    }

    /**
     * Shares a join link for roomID as plain text through the system chooser. The link is the
     * portal server URL followed by "/join/" and the room ID; for example, base B and room 42 give
     * "B/join/42".
     */
    public static void inviteExternalToMeeting(@NonNull final Activity activity,
                                               @NonNull final String roomID) {
        try {
            final TConfig context = TConfig.getInstance();
            final String portal_server_url = context.getPortalServerUrl();
            final String url = portal_server_url + "/join/" + roomID;
            final String productName = Main.getInstance().getString(R.string.ids_app_title);
            // Format arguments, in order: the user's name, the app title, an empty string and the
            // join link.
            final String str = Main.getInstance().getString(R.string.ids_conference_0001,
                    Constants.makeString(context.getUserName()),
                    productName,
                    "",
                    url);

            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, str);
            final Intent chooser = Intent.createChooser(intent, Main.getInstance().getString(R.string.ids_conference_0016));

            // The chooser is launched for a result with a fixed request code. Any exception is
            // only printed.
            activity.startActivityForResult(chooser, 32577, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for sessions between sDate and eDate in the device's default time zone, an ID such as
     * "Europe/Berlin". It sends status ALL and empty subject and owner keywords. An empty
     * JSONObject is returned only when an exception is caught.
     */
    public static JSONObject getSessionList(@NonNull final String sDate, @NonNull final String eDate) {
        try {
            Logout.i(tag, "--> getSessionList()");
            final TConfig context = TConfig.getInstance();
            final String timeZone = TimeZone.getDefault().getID();
            final JSONObject root = NetworkGateway.queryTo("rest/mobile/getSessionListByTimeZone")
                    .putParam("customerID", context.getCustomerID().value)
                    .putParam("userID", context.getUserID().value)
                    .putParam("token", Constants.getBytes(Hex.toHex(context.getMemberLoginKey().value)))
                    .putParam("sDate", Constants.getBytes(sDate))
                    .putParam("eDate", Constants.getBytes(eDate))
                    .putParam("status", Constants.getBytes("ALL"))
                    .putParam("subjectKwd", Constants.getBytes(""))
                    .putParam("ownerKwd", Constants.getBytes(""))
                    .putParam("timeZone", Constants.getBytes(timeZone))
                    .post().asJSONObject();

            return root;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new JSONObject();
    }

    /**
     * Unlike getSessionList, the customer and user IDs come from the caller as bytes; only the
     * token comes from TConfig. The session ID is sent as UTF-8 bytes, and an exception gives an
     * empty JSONObject.
     */
    public static JSONObject removeSession(@NonNull final byte[] customerID,
                                           @NonNull final byte[] userID,
                                           @NonNull final String sessionID) {
        try {
            Logout.i(tag, "--> removeSession()");
            final TConfig context = TConfig.getInstance();
            final JSONObject root = NetworkGateway.queryTo("rest/mobile/removeSession")
                    .putParam("customerID", customerID)
                    .putParam("userID", userID)
                    .putParam("sessionID", sessionID.getBytes(StandardCharsets.UTF_8))
                    .putParam("token", Constants.getBytes(Hex.toHex(context.getMemberLoginKey().value)))
                    .post().asJSONObject();

            return root;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new JSONObject();
    }

    /**
     * Same parameters as removeSession, posted to the getParticipantList path.
     */
    public static JSONObject getParticipantList(@NonNull final byte[] customerID,
                                                @NonNull final byte[] userID,
                                                @NonNull final String sessionID) {
        try {
            Logout.i(tag, "--> getParticipantList()");
            final TConfig context = TConfig.getInstance();
            final JSONObject root = NetworkGateway.queryTo("rest/mobile/getParticipantList")
                    .putParam("customerID", customerID)
                    .putParam("userID", userID)
                    .putParam("sessionID", sessionID.getBytes(StandardCharsets.UTF_8))
                    .putParam("token", Constants.getBytes(Hex.toHex(context.getMemberLoginKey().value)))
                    .post().asJSONObject();

            return root;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new JSONObject();
    }

    /**
     * Same parameters as getParticipantList, posted to the getParticipantList4SessionInfo path.
     */
    public static JSONObject getParticipantList4SessionInfo(@NonNull final byte[] customerID,
                                                @NonNull final byte[] userID,
                                                @NonNull final String sessionID) {
        try {
            Logout.i(tag, "--> getParticipantList4SessionInfo()");
            final TConfig context = TConfig.getInstance();
            final JSONObject root = NetworkGateway.queryTo("rest/mobile/getParticipantList4SessionInfo")
                    .putParam("customerID", customerID)
                    .putParam("userID", userID)
                    .putParam("sessionID", sessionID.getBytes(StandardCharsets.UTF_8))
                    .putParam("token", Constants.getBytes(Hex.toHex(context.getMemberLoginKey().value)))
                    .post().asJSONObject();

            return root;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new JSONObject();
    }

    /**
     * Same parameters as removeSession, posted to removeSecretKey. The reply JSON is returned
     * without checks, for the caller to inspect.
     */
    public static JSONObject removeSecretKey(@NonNull final byte[] customerID,
                                             @NonNull final byte[] userID,
                                             @NonNull final String sessionID) {
        try {
            Logout.i(tag, "--> removeSecretKey()");
            final TConfig context = TConfig.getInstance();
            final JSONObject root = NetworkGateway.queryTo("rest/mobile/removeSecretKey")
                    .putParam("customerID", customerID)
                    .putParam("userID", userID)
                    .putParam("sessionID", sessionID.getBytes(StandardCharsets.UTF_8))
                    .putParam("token", Constants.getBytes(Hex.toHex(context.getMemberLoginKey().value)))
                    .post().asJSONObject();

            return root;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new JSONObject();
    }
}
