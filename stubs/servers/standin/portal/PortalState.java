/*
 * Stand-in for the meeting portal's back end (the "rest/mobile/*" API the app's UserBehaviour,
 * TalkBehaviour and TryReconnectWithServerInto call): organizations, member accounts with
 * passwords, login tokens, failure lock-out, licence expiry, password reset, meetings and their
 * participants, and the join answer that points the app at this machine's DTS/CSS servers.
 * All state is in memory, loaded from portal-seed.json; field names and status codes are the ones
 * the app reads.
 */
package standin.portal;

import standin.meeting.Breakouts;
import standin.meeting.MeetingTimes;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PortalState {
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static final class Customer {
        String id, name;
        LocalDate licenseExpires;
    }

    static final class User {
        Customer customer;
        String userID, userName, password, permission;
        boolean initialPassword;
        LocalDate licenseExpires;
        int failures;
        String token; // hex of the client's login key, set by userLogin
    }

    static final class Session {
        long id;
        String extID, subject, isPublic = "1", password = "", templateID, examUrl = "";
        Customer customer;
        User owner;
        Instant start, end;
        boolean breakout, timeLimited; // timeLimited: the DTS ends it for all at its end
        final Map<String, String> options = new LinkedHashMap<>(); // enableChat, videoCount, ...
        final Map<String, String> participants = new LinkedHashMap<>(); // userID -> aliasName
    }

    final ZoneId zone;
    final String dtsHost, cssHost;
    final int dtsPort, cssPort, maxFailures, earlyMinutes;
    final boolean enableOTP;
    final String androidVersion;
    final List<String[]> templates = new ArrayList<>(); // {templateID, templateName}
    final Map<String, Customer> customers = new LinkedHashMap<>();
    final Map<String, User> users = new LinkedHashMap<>(); // customerID + "\n" + lower-case userID
    final Map<Long, Session> sessions = new LinkedHashMap<>();
    final List<String[]> events = new ArrayList<>(); // {date, title, text}
    final Map<String, List<String>> outbox = new LinkedHashMap<>(); // lower-case e-mail -> mails
    private final SecureRandom random = new SecureRandom();
    private long nextSessionID = 5001;

    PortalState(Properties settings, JSONObject seed) throws JSONException {
        MeetingTimes.clear();
        String tz = settings.getProperty("portal.timeZone", "").trim();
        zone = tz.isEmpty() ? ZoneId.systemDefault() : ZoneId.of(tz);
        String host = settings.getProperty("host", "127.0.0.1").trim();
        dtsHost = settings.getProperty("dts.host", host).trim();
        cssHost = settings.getProperty("css.host", host).trim();
        dtsPort = Integer.parseInt(settings.getProperty("dts.port", "18090").trim());
        cssPort = Integer.parseInt(settings.getProperty("css.port", "18091").trim());
        maxFailures = Integer.parseInt(settings.getProperty("portal.maxLoginFailures", "5").trim());
        earlyMinutes = Integer.parseInt(settings.getProperty("portal.earlyEntryMinutes", "10").trim());

        JSONObject env = seed.optJSONObject("environment");
        enableOTP = env != null && env.optBoolean("enableOTP", false);
        androidVersion = env != null ? env.optString("android", "1.0.0") : "1.0.0";
        JSONArray a = seed.optJSONArray("templates");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject t = a.getJSONObject(i);
            templates.add(new String[]{t.getString("templateID"), t.optString("templateName", "")});
        }
        a = seed.getJSONArray("customers");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Customer c = new Customer();
            c.id = o.getString("customerID");
            c.name = o.getString("customerName");
            c.licenseExpires = date(o.optString("licenseExpires", ""));
            customers.put(c.id, c);
        }
        a = seed.getJSONArray("users");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            User u = new User();
            u.customer = customers.get(o.getString("customerID"));
            if (u.customer == null) throw new JSONException("user with unknown customerID: " + o);
            u.userID = o.getString("userID");
            u.userName = o.getString("userName");
            u.password = o.getString("password");
            u.permission = o.optString("permission", "U");
            u.initialPassword = o.optBoolean("initialPassword", false);
            u.licenseExpires = date(o.optString("licenseExpires", ""));
            u.failures = o.optInt("failures", 0);
            users.put(key(u.customer.id, u.userID), u);
        }
        a = seed.optJSONArray("sessions");
        Instant now = Instant.now().truncatedTo(ChronoUnit.MINUTES);
        // the app lists a meeting on its start day: one still running begins today at the earliest
        Instant today = LocalDate.now(zone).atStartOfDay(zone).toInstant();
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Session s = new Session();
            s.id = o.optLong("sessionID", 0);
            s.customer = customers.get(o.getString("customerID"));
            s.owner = users.get(key(s.customer.id, o.getString("ownerID")));
            if (s.owner == null) throw new JSONException("session with unknown owner: " + o);
            s.extID = o.optString("extID", "");
            if (s.extID.isEmpty()) s.extID = newExtID();
            s.subject = o.getString("subject");
            Instant begun = now.plus(o.optLong("startInMinutes", 0), ChronoUnit.MINUTES);
            boolean running = begun.plus(o.optLong("minutes", 60), ChronoUnit.MINUTES).isAfter(now);
            s.start = o.has("start") ? LocalDateTime.parse(o.getString("start"), TIME).atZone(zone).toInstant()
                    : o.has("seconds") ? Instant.now() // a meeting of seconds starts with the portal
                    : running && begun.isBefore(today) ? today : begun;
            s.end = s.start.plus(o.has("seconds") ? o.getLong("seconds") : o.optLong("minutes", 60) * 60, ChronoUnit.SECONDS);
            s.timeLimited = o.optBoolean("timeLimited", false);
            s.isPublic = o.optString("isPublic", "1");
            s.password = o.optString("password", "");
            s.templateID = o.optString("templateID", templates.isEmpty() ? "" : templates.get(0)[0]);
            s.breakout = o.optBoolean("breakout", false);
            s.examUrl = o.optString("examUrl", "");
            if (s.id == 0) s.id = nextSessionID;
            nextSessionID = Math.max(nextSessionID, s.id + 1);
            sessions.put(s.id, s);
            MeetingTimes.set(s.id, s.start, s.end, s.timeLimited);
        }
        a = seed.optJSONArray("events");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            events.add(new String[]{o.optString("date", ""), o.optString("title", ""), o.optString("text", "")});
        }
    }

    private static LocalDate date(String s) {
        return s.isEmpty() ? null : LocalDate.parse(s);
    }

    private static String key(String customerID, String userID) {
        return customerID + "\n" + userID.trim().toLowerCase();
    }

    private static JSONObject status(String code) throws JSONException {
        return new JSONObject().put("status", code);
    }

    private String newExtID() {
        while (true) {
            String id = String.valueOf(100000000 + random.nextInt(900000000));
            if (findByExtID(id) == null) return id;
        }
    }

    Session findByExtID(String extID) {
        String want = extID.trim().replaceFirst("^0+", "");
        for (Session s : sessions.values())
            if (s.extID.replaceFirst("^0+", "").equals(want)) return s;
        return null;
    }

    private boolean expired(User u) {
        LocalDate today = LocalDate.now(zone);
        return (u.licenseExpires != null && u.licenseExpires.isBefore(today))
                || (u.customer.licenseExpires != null && u.customer.licenseExpires.isBefore(today));
    }

    private boolean expired(Customer c) {
        return c.licenseExpires != null && c.licenseExpires.isBefore(LocalDate.now(zone));
    }

    /** The member that (customerID, userID, token) names, or null when the token does not match. */
    private User member(JSONObject req) {
        User u = users.get(key(req.optString("customerID"), req.optString("userID")));
        String token = req.optString("token").trim();
        return u != null && u.token != null && !token.isEmpty() && u.token.equalsIgnoreCase(token) ? u : null;
    }

    private boolean mayManage(User u, Session s) {
        return s.customer == u.customer && (s.owner == u || "A".equals(u.permission));
    }

    /** Runs one rest/mobile call; returns a JSONObject or JSONArray, or null for an unknown name. */
    synchronized Object call(String name, JSONObject req) throws JSONException {
        switch (name) {
            case "getLoginEnvironment":
                return new JSONObject().put("status", "200").put("enableOTP", enableOTP).put("android", androidVersion);
            case "getTemplateList": {
                JSONArray list = new JSONArray();
                for (String[] t : templates) list.put(new JSONObject().put("templateID", t[0]).put("templateName", t[1]));
                return new JSONObject().put("status", "200").put("templates", list);
            }
            case "getMyCustomerIDs": {
                JSONArray list = new JSONArray();
                for (User u : users.values())
                    if (u.userID.equalsIgnoreCase(req.optString("userID").trim()))
                        list.put(new JSONObject().put("customerID", u.customer.id).put("customerName", u.customer.name));
                return list;
            }
            case "userLogin": return userLogin(req);
            case "findPwd": return findPwd(req);
            case "refreshToken": return status(member(req) != null ? "200" : "900");
            case "getSessionListByTimeZone": return sessionList(req);
            case "setMobileSession": return setMobileSession(req);
            case "removeSession":
            case "removeSecretKey":
            case "getParticipantList":
            case "getParticipantList4SessionInfo": return sessionCall(name, req);
            case "getSessionInfoBySessionID": return sessionInfo(req);
            case "getServerInfo": return serverInfo(req);
            default: return null;
        }
    }

    private JSONObject userLogin(JSONObject req) throws JSONException {
        User u = users.get(key(req.optString("customerID"), req.optString("userID")));
        String token = req.optString("token").trim();
        if (u == null || token.isEmpty()) return status("108");
        if (u.failures >= maxFailures) return status("106");
        if (!u.password.equals(req.optString("pwd"))) {
            u.failures++;
            return status(u.failures >= maxFailures ? "106" : "101");
        }
        u.failures = 0;
        if (expired(u)) return status("107");
        if (u.initialPassword) return status("201");
        u.token = token;
        JSONObject info = new JSONObject().put("customerID", u.customer.id).put("customerName", u.customer.name)
                .put("userID", u.userID).put("userName", u.userName).put("permission", u.permission);
        return status("200").put("memberInfo", info);
    }

    /** Issues a new password, "mails" it to the outbox, unlocks the account and ends its login. */
    private JSONObject findPwd(JSONObject req) throws JSONException {
        User u = users.get(key(req.optString("customerID"), req.optString("userID")));
        if (u == null) return status("108");
        StringBuilder pw = new StringBuilder();
        for (int i = 0; i < 10; i++) pw.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(random.nextInt(31)));
        u.password = pw.toString();
        u.failures = 0;
        u.initialPassword = false;
        u.token = null;
        outbox.computeIfAbsent(u.userID.toLowerCase(), k -> new ArrayList<>()).add(
                "To: " + u.userID + "\nSubject: Your new password (" + u.customer.name + ")\n\n"
                        + "Hello " + u.userName + ", your new password is: " + u.password + "\n");
        return status("200");
    }

    private JSONObject sessionList(JSONObject req) throws JSONException {
        User u = member(req);
        if (u == null) return status("900");
        ZoneId tz = zone;
        try {
            tz = ZoneId.of(req.optString("timeZone"));
        } catch (Exception ignored) {
        }
        LocalDate from, to;
        try {
            from = LocalDate.parse(req.optString("sDate").trim());
            to = LocalDate.parse(req.optString("eDate").trim());
        } catch (Exception e) {
            return status("400");
        }
        String subjectKwd = req.optString("subjectKwd").toLowerCase(), ownerKwd = req.optString("ownerKwd").toLowerCase();
        JSONArray list = new JSONArray();
        for (Session s : sessions.values()) {
            if (s.customer != u.customer) continue;
            if (!"1".equals(s.isPublic) && s.owner != u && !s.participants.containsKey(u.userID.toLowerCase())) continue;
            LocalDate day = s.start.atZone(tz).toLocalDate();
            if (day.isBefore(from) || day.isAfter(to)) continue;
            if (!s.subject.toLowerCase().contains(subjectKwd) || !s.owner.userName.toLowerCase().contains(ownerKwd)) continue;
            list.put(new JSONObject()
                    .put("sessionID", String.valueOf(s.id)).put("extSessionID", s.extID)
                    .put("startTime", s.start.atZone(tz).format(TIME)).put("endTime", s.end.atZone(tz).format(TIME))
                    .put("isPublic", s.isPublic).put("secreteKey", s.password.isEmpty() ? "0" : "1")
                    .put("subject", s.subject).put("ownerID", s.owner.userID).put("ownerName", s.owner.userName));
        }
        return status("200").put("sessions", list);
    }

    /** Parses the app's "yyyy-MM-dd kk:mm:ss" (kk may be 24 for midnight) in the portal's zone. */
    private Instant parseTime(String text) {
        String t = text.trim();
        if (t.length() == 19 && t.startsWith("24", 11)) t = t.substring(0, 11) + "00" + t.substring(13);
        return LocalDateTime.parse(t, TIME).atZone(zone).toInstant();
    }

    private JSONObject setMobileSession(JSONObject req) throws JSONException {
        User u = member(req);
        if (u == null) return status("900");
        String flag = req.optString("flag"), title = req.optString("title").trim();
        Instant start, end;
        try {
            start = parseTime(req.optString("startTime"));
            end = parseTime(req.optString("endTime"));
        } catch (Exception e) {
            return status("400");
        }
        if (title.isEmpty() || end.isBefore(start)) return status("400");
        Session s;
        if ("I".equals(flag)) {
            s = new Session();
            s.id = nextSessionID++;
            s.extID = newExtID();
            s.customer = u.customer;
            s.owner = u;
        } else if ("U".equals(flag)) {
            try {
                s = sessions.get(Long.parseLong(req.optString("sessionID").trim()));
            } catch (NumberFormatException e) {
                s = null;
            }
            if (s == null) return status("404");
            if (!mayManage(u, s)) return status("403");
        } else {
            return status("400");
        }
        String template = req.optString("templateID").trim();
        s.templateID = template.isEmpty() && !templates.isEmpty() ? templates.get(0)[0] : template;
        s.subject = title;
        s.start = start;
        s.end = end;
        s.isPublic = req.optString("isPublic", "1");
        if (!req.optString("secreteKey").isEmpty()) s.password = req.optString("secreteKey"); // empty: the current one is kept
        for (String k : new String[]{"enableChat", "enableMyVideoOn", "enableAutoVideoOn", "enableFreeControlTrans", "videoCount", "backgroundID"})
            if (req.has(k)) s.options.put(k, req.optString(k));
        sessions.put(s.id, s);
        MeetingTimes.set(s.id, s.start, s.end, s.timeLimited);
        return status("200").put("sessionInfo", new JSONObject().put("sessionID", String.valueOf(s.id)).put("extID", s.extID));
    }

    private JSONObject sessionCall(String name, JSONObject req) throws JSONException {
        User u = member(req);
        if (u == null) return status("900");
        Session s;
        try {
            s = sessions.get(Long.parseLong(req.optString("sessionID").trim()));
        } catch (NumberFormatException e) {
            s = null;
        }
        if (s == null || s.customer != u.customer) return status("404");
        if (!name.equals("getParticipantList4SessionInfo") && !mayManage(u, s)) return status("403");
        switch (name) {
            case "removeSession":
                sessions.remove(s.id);
                return status("200");
            case "removeSecretKey":
                s.password = "";
                return status("200");
            default: {
                JSONArray list = new JSONArray();
                for (Map.Entry<String, String> p : s.participants.entrySet())
                    list.put(new JSONObject().put("userID", p.getKey()).put("aliasName", p.getValue()));
                return status("200").put("participants", list);
            }
        }
    }

    /** The join ("Enter", by extID) and breakout "Move" (by internal sessionID) answer. */
    private JSONObject sessionInfo(JSONObject req) throws JSONException {
        String customerID = req.optString("customerID").trim(), token = req.optString("token").trim();
        String userID = req.optString("userID").trim();
        User m = null;
        if (!customerID.isEmpty() || !token.isEmpty()) {
            for (User u : users.values())
                if (u.customer.id.equals(customerID) && u.token != null && u.token.equalsIgnoreCase(token)) m = u;
            if (m == null) return status("900");
        }
        String sid = req.optString("sessionID").trim();
        boolean move = !sid.isEmpty() && !sid.equals("0");
        Session s;
        if (move) {
            if (m == null) return status("900"); // only members take part in breakout sessions
            try {
                s = sessions.get(Long.parseLong(sid));
            } catch (NumberFormatException e) {
                s = null;
            }
        } else {
            s = findByExtID(req.optString("extID"));
        }
        if (s == null) return status("404");
        if ((m != null && expired(m)) || expired(s.customer)) return status("401");
        if (!"1".equals(s.isPublic) && (m == null || m.customer != s.customer)) return status("401");
        boolean owner = m != null && m == s.owner;
        if (!move && !owner && !s.password.isEmpty() && !s.password.equals(req.optString("secreteKey"))) return status("402");

        Instant now = Instant.now();
        boolean onTime = !now.isBefore(s.start.minus(earlyMinutes, ChronoUnit.MINUTES)) && now.isBefore(s.end);
        String who = m != null ? m.userID : userID;
        String alias = m != null ? m.userName : userID;
        if (onTime && !who.isEmpty()) s.participants.put(who.toLowerCase(), alias);

        int bo = s.breakout ? Breakouts.status(s.id) : 0; // the moderator's breakout rooms (via the DTS)
        long[] room = move && bo == 2 ? Breakouts.room(s.id, who) : null;
        JSONObject dts = new JSONObject()
                .put("dts_address", dtsHost).put("dts_port", String.valueOf(dtsPort))
                .put("css_address", cssHost).put("css_port", String.valueOf(cssPort))
                .put("session_id", String.valueOf(room != null ? room[1] : s.id)).put("session_name", s.subject).put("extID", s.extID)
                .put("creator", s.owner.userID).put("partnerID", s.customer.id).put("companyID", s.customer.id);
        JSONObject client = new JSONObject()
                .put("isontime", onTime ? "1" : "0")
                .put("user_id", who).put("user_name", alias)
                .put("user_type", "1")
                .put("user_func", owner || (m != null && m.customer == s.customer && "A".equals(m.permission)) ? "-1" : "70")
                .put("breakout_enable", s.breakout ? "1" : "0").put("breakout_status", String.valueOf(bo))
                .put("breakout_main_session_id", s.breakout ? String.valueOf(s.id) : "0")
                .put("breakout_user_session_id", room != null ? String.valueOf(room[1]) : "0")
                .put("breakout_user_session_num", room != null ? String.valueOf(room[0]) : "0")
                .put("free_va", "1".equals(s.options.getOrDefault("enableMyVideoOn", "1")) ? "0" : "1")
                .put("default_video_frame", "15").put("mobile_max_bitrate", "2000")
                .put("mobile_max_width", "1280").put("mobile_max_heigt", "720");
        if (!s.examUrl.isEmpty()) client.put("exam_url", s.examUrl);
        return status("200").put("dts_param", dts).put("client_param", client);
    }

    /** Where the session's DTS ("D") or CSS ("C") server is now; the reconnect path asks this. */
    private JSONObject serverInfo(JSONObject req) throws JSONException {
        Session s;
        try {
            s = sessions.get(Long.parseLong(req.optString("sessionID").trim()));
        } catch (NumberFormatException e) {
            s = null;
        }
        if (s == null) return status("404").put("count", "0").put("result", "fail").put("errmsg", "no such session");
        boolean dts = !"C".equalsIgnoreCase(req.optString("serverType").trim());
        return status("200").put("count", "1").put("result", "success")
                .put("serverType", dts ? "D" : "C")
                .put("serverIP", dts ? dtsHost : cssHost)
                .put("serverPort", String.valueOf(dts ? dtsPort : cssPort));
    }

    /** Local date-time text of an instant in the portal's zone, for the plain pages. */
    String local(Instant t) {
        return ZonedDateTime.ofInstant(t, zone).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
    }
}
