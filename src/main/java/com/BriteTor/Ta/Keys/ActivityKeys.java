/*
 * Defines numeric request codes and string extra keys shared between screens, and maps a request
 * code back to its name.
 */
package com.BriteTor.Ta.Keys;

public class ActivityKeys {
    public static class Requests {
        /**
         * Every code is 0x7F00 with a low byte OR-ed in, and that byte's upper digit groups
         * related screens: 0x0_ front and setting, 0x1_ login, 0x2_ join, 0x3_ host, 0x4_ invite,
         * 0x5_ meeting list and info. For example login is 0x7F11, which is 32529 and still fits
         * in a short.
         */
        private static final short baseKeyValue = 0x7F00;
        public static final short setting = baseKeyValue | 0x0002;
        public static final short front = baseKeyValue | 0x0001;

        public static final short login = baseKeyValue | 0x0011;
        public static final short selectOrganization = baseKeyValue | 0x0012;
        public static final short resetPassword = baseKeyValue | 0x0013;

        public static final short joinMeeting = baseKeyValue | 0x0021;
        public static final short hostMeeting = baseKeyValue | 0x0031;
        public static final short joinAfterHostMeeting = baseKeyValue | 0x0032;
        public static final short inviteViaSNS = baseKeyValue | 0x0041;

        public static final short listMeeting = baseKeyValue | 0x0051;
        public static final short MeetingInfo = baseKeyValue | 0x0052;
    }

    public static class Extras {
        /**
         * String keys for extra values, each carrying an extra_ prefix.
         */
        public static final String userEMailAddress = "extra_userEMailAddress";
        public static final String organizationList = "extra_organizationList";
        public static final String sessionID = "extra_sessionID";
        public static final String selectedCustomerID = "extra_selected_customerID";
    }

    /**
     * The short constants widen to int and, being compile-time constants, serve as case labels;
     * any other value, including an unused low byte, gives "Unknown".
     */
    public static String resultToString(int requestCode) {
        switch (requestCode) {
            case ActivityKeys.Requests.front: return "front";
            case ActivityKeys.Requests.setting: return "setting";

            case ActivityKeys.Requests.login: return "login";
            case ActivityKeys.Requests.selectOrganization: return "selectOrganization";
            case ActivityKeys.Requests.resetPassword: return "resetPassword";

            case ActivityKeys.Requests.joinMeeting: return "joinMeeting";
            case ActivityKeys.Requests.hostMeeting: return "hostMeeting";
            case ActivityKeys.Requests.joinAfterHostMeeting: return "joinAfterHostMeeting";
            case ActivityKeys.Requests.inviteViaSNS: return "inviteViaSNS";

            case ActivityKeys.Requests.listMeeting: return "listMeeting";
            case ActivityKeys.Requests.MeetingInfo: return "MeetingInfo";

            default: return "Unknown";
        }
    }

}
