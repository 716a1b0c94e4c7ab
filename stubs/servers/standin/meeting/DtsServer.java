/*
 * Stand-in for the meeting's DTS (the main meeting server the app's Main talks to on socket 0,
 * plus its audio sockets) together with the little of the media server (MPS) the app needs:
 * version check and RSA/SeedX key exchange, registration and the user list, authority,
 * relaying of messages, control and media-control packets within a meeting, camera on-air state
 * and the video layout (a slot per on-air member up to the maximum videos), audio/video relayed
 * from each sender to the other members with the speakers' levels (command 12), shared-media
 * (MAC) audio and its controls relayed, and the
 * recording server's part (the moderator starts and stops a recording and takes pictures).
 * The session setup carries the portal meeting's times (MeetingTimes); a time-limited meeting is
 * ended for all at its end.
 * Meetings are keyed by the session id the app sends. One SeedX key per meeting, so encrypted
 * strings (names, chat) pass through unread; only video is re-packed (see VideoRelay).
 * Loopback only: binds to dts.host (or host) : dts.port from the stand-in settings.
 */
package standin.meeting;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

public final class DtsServer extends LinkServer<DtsServer.Link> {
    private static final int APP_TYPE = 2; // "Ta", TUser.setInfo
    private static final int VIDEO_W = 640, VIDEO_H = 360;
    private static final byte[] NO_STRING = {0, 0};

    private final String audioMode;
    private final boolean autoStart;
    private final Map<Long, Session> sessions = new HashMap<>();
    private final Timer timeLimits = new Timer("dts.timeLimit", true);
    private long nextUserCode = 1001;
    private long nextSocketKey = 0x51A70001L;

    /** Settings: host / dts.host, dts.port (0 = any free port), dts.audio (tcp, udp or none),
     * dts.autoStart (ask each joining user to put its camera and microphone on air), meeting.log. */
    public static DtsServer start(Properties settings) throws IOException {
        DtsServer s = new DtsServer(settings);
        s.listen();
        return s;
    }

    private DtsServer(Properties p) throws IOException {
        super(p, "dts", "18090");
        audioMode = p.getProperty("dts.audio", "tcp").trim().toLowerCase();
        autoStart = Boolean.parseBoolean(p.getProperty("dts.autoStart", "true").trim());
        Breakouts.clear();
    }

    public void stop() {
        closeListener();
        timeLimits.cancel();
        synchronized (this) {
            for (Session s : sessions.values())
                for (Member m : s.members.values()) {
                    m.link.conn.close();
                    m.dropAudio();
                }
            sessions.clear();
        }
    }

    /** Cuts a member's control link, as a server restart or a network cut would. */
    public synchronized void drop(long code) {
        for (Session s : sessions.values())
            if (s.members.containsKey(code))
                s.members.get(code).link.conn.close();
    }

    // ------------------------------------------------------------------ state

    private static final class Session {
        final long id;
        final byte[] key;
        MediaCipher cipher;
        boolean cipherTried;
        final LinkedHashMap<Long, Member> members = new LinkedHashMap<>();
        final List<Long> onAir = new ArrayList<>();
        long moderator, presenter, openContent, openFile;
        boolean micMuteAll, audioOnly, mvasPosChange, allowShareAll, allowMicUnMute; // unmute under mute all: no, until the moderator allows it (5/14)
        int videoLayout, frameMode = 1, maxDoc = 4, maxVideo = 4, quality = 1;
        byte[] supremacyEnv; // 6/15 body: env (BE DWORD), view mode WORD, file sender DWORD
        final List<byte[]> questions = new ArrayList<>(), notices = new ArrayList<>(); // 6/101, 6/103 entries for later joiners
        String recording; // the file being recorded, null when not recording

        Session(long id) {
            this.id = id;
            this.key = SessionKeys.keyFor(id);
        }

        MediaCipher cipher() {
            if (!cipherTried) {
                cipherTried = true;
                cipher = MediaCipher.forKey(key);
            }
            return cipher;
        }

        List<Member> registered() {
            List<Member> l = new ArrayList<>();
            for (Member m : members.values())
                if (m.registered)
                    l.add(m);
            return l;
        }
    }

    private final class Member {
        final Session session;
        final long code;
        final String userId;
        final Link link;
        byte[] name = NO_STRING; // EncW as the user sent it
        int userType = 1;
        long userFunc;
        byte[] env; // 6/16 environment DWORD, big-endian, as last sent
        boolean registered, videoOn;
        Conn audioTcp;
        UdpLink udp;
        AudioLevel meter; // measures this member's audio for command 12
        int level = -1; // its last level, -1 before any audio
        final VideoRelay.Assembler video = new VideoRelay.Assembler();
        final VideoRelay.Sink sink = new VideoRelay.Sink();

        Member(Session session, long code, String userId, Link link) {
            this.session = session;
            this.code = code;
            this.userId = userId;
            this.link = link;
        }

        void send(byte[] f) {
            link.conn.send(f);
        }

        void sendAudio(byte[] f) {
            if (udp != null && udp.peer != null)
                udp.send(f);
            else if (audioTcp != null && !audioTcp.isClosed())
                audioTcp.sendMedia(f);
            else
                link.conn.sendMedia(f);
        }

        void dropAudio() {
            if (audioTcp != null)
                audioTcp.close();
            audioTcp = null;
            if (udp != null)
                udp.sock.close();
            udp = null;
        }
    }

    /** One TCP connection: a control link (member after 3/1) or an audio link (after 1/4). */
    static final class Link {
        final Conn conn;
        final long socketKey;
        Member member, audioOf;

        Link(Conn conn, long socketKey) {
            this.conn = conn;
            this.socketKey = socketKey;
        }
    }

    // ------------------------------------------------------------------ connections

    @Override
    Link open(Conn conn) {
        return new Link(conn, nextSocketKey++);
    }

    @Override
    Conn conn(Link link) {
        return link.conn;
    }

    @Override
    void closed(Link link) {
        if (link.audioOf != null) {
            if (link.audioOf.audioTcp == link.conn)
                link.audioOf.audioTcp = null;
            return;
        }
        Member m = link.member;
        if (m != null && m.session.members.get(m.code) == m)
            leave(m);
    }

    @Override
    void handle(Link link, byte[] f) {
        int cmd = Pkt.cmd(f), sub = Pkt.sub(f);
        if (link.audioOf != null) { // audio link: only audio matters
            if (cmd == 9)
                audio(link.audioOf, f);
            return;
        }
        if (cmd == 1) {
            if (sub == 1)
                responseInfo(link, f);
            else if (sub == 4)
                attachAudio(link, f);
            return;
        }
        if (cmd == 3) {
            user(link, f, sub);
            return;
        }
        Member m = link.member;
        if (m == null || !m.registered)
            return;
        switch (cmd) {
            case 5: control(m, f, sub); break;
            case 6: message(m, f, sub); break;
            case 7: mediaControl(m, f, sub); break;
            case 8: video(m, f); break;
            case 9: audio(m, f); break;
            case 50: // shared-media (MAC) audio, as its sender packed it: to the others
                for (Member r : m.session.registered())
                    if (r != m)
                        r.sendAudio(f);
                break;
            case 40: if (sub == 15) breakoutChat(m, f); break;
            case 60: if (sub == 101) question(m, f); break;
            default: break; // 15 net status, 16 live signal, 24 fast control, 52: nothing to answer
        }
    }

    // ------------------------------------------------------------------ 1: init DTS

    /** 1/1 [type 3][version] -> 1/2 [version echoed][socket key][server type 3][client IPv4]. */
    private void responseInfo(Link link, byte[] f) {
        Pkt.In in = new Pkt.In(f);
        in.u8();
        long version = in.u32();
        InetAddress a = link.conn.socket.getInetAddress();
        byte[] ip = a instanceof Inet4Address ? a.getAddress() : new byte[] {127, 0, 0, 1};
        link.conn.send(new Pkt.Out(1, 2).u32(version).u32(link.socketKey).u8(3).bytes(ip).done());
    }

    /** 1/4 on a new connection [user code][socket key]: the member's TCP audio socket. */
    private void attachAudio(Link link, byte[] f) {
        Pkt.In in = new Pkt.In(f);
        long code = in.u32(), key = in.u32();
        for (Session s : sessions.values()) {
            Member m = s.members.get(code);
            if (m != null && m.link.socketKey == key) {
                if (m.audioTcp != null)
                    m.audioTcp.close();
                m.audioTcp = link.conn;
                link.audioOf = m;
                log("audio TCP for " + code);
                return;
            }
        }
        log("audio socket for unknown user " + code);
    }

    // ------------------------------------------------------------------ 3: user

    private void user(Link link, byte[] f, int sub) {
        Pkt.In in = new Pkt.In(f);
        switch (sub) {
            case 1: sessionInit(link, in); break;
            case 3: keyRequest(link, in); break;
            case 5: userInit(link, f); break;
            case 16:
                if (link.member != null && link.member.registered) {
                    in.u32();
                    in.u32();
                    authority(link.member, in.u8(), in.u32());
                }
                break;
            case 32:
                if (link.member != null && link.member.registered)
                    offerAudio(link.member, "tcp");
                break;
            default: break; // 3/14 media info: nothing to answer
        }
    }

    /** 3/1 [socket key][session id][2][A user id][opt 1, last user code] -> 3/2 [user code]. */
    private void sessionInit(Link link, Pkt.In in) {
        if (link.member != null)
            return;
        in.u32();
        long sessionId = in.u32();
        in.u8();
        String userId = in.strA();
        long last = in.left() >= 5 && in.u8() == 1 ? in.u32() : 0;
        Session s = sessions.computeIfAbsent(sessionId, this::session);
        long code;
        Member old = last > 0 ? s.members.get(last) : null;
        if (last > 0 && last < 0x7FFFFFFFL && (old == null || old.userId.equals(userId))) {
            code = last; // a reconnect keeps its code; a stale link with it is dropped quietly
            if (old != null) {
                s.members.remove(last);
                old.link.member = null;
                old.link.conn.close();
                old.dropAudio();
                if (s.onAir.remove(last))
                    broadcast(s, layout(s), 0);
            }
        } else {
            do {
                code = nextUserCode++;
            } while (s.members.containsKey(code));
        }
        Member m = new Member(s, code, userId, link);
        s.members.put(code, m);
        link.member = m;
        log("session " + sessionId + ": " + userId + " is " + code);
        link.conn.send(new Pkt.Out(3, 2).u32(code).done());
    }

    /** A new session; a time-limited meeting is ended for all at its end, as the moderator's end (5/7) does. */
    private Session session(long id) {
        Session s = new Session(id);
        long[] t = MeetingTimes.get(id);
        if (t != null && t[2] != 0)
            timeLimits.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (DtsServer.this) {
                        if (sessions.get(id) == s)
                            broadcast(s, new Pkt.Out(5, 7).u32(id).u32(0).u8(1).u32(0).done(), 0);
                    }
                }
            }, new java.util.Date(t[1]));
        return s;
    }

    /** 3/3 [0][user code][session id][WORD n][PUBLICKEYBLOB] -> 3/4 [0][0][WORD n][RSA(key) reversed]. */
    private void keyRequest(Link link, Pkt.In in) {
        in.u32();
        in.u32();
        long sessionId = in.u32();
        byte[] blob = in.bytes(in.u16());
        byte[] key = link.member != null ? link.member.session.key : SessionKeys.keyFor(sessionId);
        byte[] wrapped;
        try {
            wrapped = SessionKeys.wrap(key, blob);
        } catch (Exception e) {
            log("key exchange failed: " + e);
            wrapped = new byte[0];
        }
        link.conn.send(new Pkt.Out(3, 4).u32(0).u32(0).u16(wrapped.length).bytes(wrapped).done());
    }

    /**
     * 3/5 user init: [type][video type][audio type][A "12345"][EncA password][EncW name][option]
     * [DWORD user func][EncW dts][EncW css][EncW partner][EncW company]. The two type fields are
     * SessionInfo fields whose width (byte or int) the app defines; both widths are accepted.
     */
    private void userInit(Link link, byte[] f) {
        Member m = link.member;
        if (m == null || m.registered)
            return;
        int[][] widths = {{1, 1}, {4, 4}, {1, 4}, {4, 1}};
        for (int[] w : widths) {
            try {
                Pkt.In in = new Pkt.In(f);
                int type = in.u8();
                in.bytes(w[0]);
                in.bytes(w[1]);
                in.strA();
                in.blob();
                byte[] name = in.blob();
                in.u8();
                long func = in.u32();
                for (int i = 0; i < 4; i++)
                    in.blob();
                if (in.left() != 0)
                    continue;
                m.userType = type;
                m.name = name;
                m.userFunc = func;
                register(m);
                return;
            } catch (IllegalArgumentException e) {
                // try the next width
            }
        }
        log("user init of " + m.code + " not understood");
    }

    /** The answer to a registration, in the order the app's Main expects it. */
    private void register(Member m) {
        Session s = m.session;
        List<Member> others = s.registered();
        m.registered = true;
        m.send(new Pkt.Out(3, 8).u32(m.code).u32(4)
                .u16(VIDEO_W).u16(VIDEO_H).u16(500).u16(30).u16(15)
                .u16(VIDEO_W / 2).u16(VIDEO_H / 2).u16(200).u16(30).u16(15).done());
        m.send(newUser(m, false)); // own record first: Main.onRegisterSuccess
        for (byte[] f : existUsers(others))
            m.send(f);
        byte[] announce = newUser(m, true);
        for (Member o : others)
            o.send(announce);
        if (s.moderator == 0 && m.userType == 1 && (m.userFunc & 1) != 0) {
            s.moderator = m.code;
            broadcast(s, authorityInfo(s), 0);
        } else {
            m.send(authorityInfo(s));
        }
        m.send(initEnv(s));
        long[] t = MeetingTimes.get(s.id);
        if (t != null && t[2] != 0) // time-limited: the seconds left (5/11), for a late joiner's countdown
            m.send(new Pkt.Out(5, 11).u32(s.id).u32(0).u32(Math.max(0, (t[1] - System.currentTimeMillis()) / 1000)).done());
        m.send(layout(s));
        earlier(m, 102, s.questions);
        earlier(m, 104, s.notices);
        offerAudio(m, audioMode);
        if (autoStart && m.userType == 1)
            m.send(new Pkt.Out(7, 13).u32(m.code).done());
    }

    /** 3/9 [0][code][record]; others' records carry the environment and the app type. */
    private byte[] newUser(Member u, boolean withEnv) {
        Pkt.Out o = new Pkt.Out(3, 9).u32(0).u32(u.code);
        record(o, u, withEnv);
        return o.done();
    }

    /** 3/22 [0][count] count x {WORD length to end, code, record}, as many packets as needed. */
    private List<byte[]> existUsers(List<Member> users) {
        List<byte[]> out = new ArrayList<>();
        Pkt.Out o = null;
        int count = 0;
        for (Member u : users) {
            if (o == null) {
                o = new Pkt.Out(3, 22).u32(0).u8(0);
                count = 0;
            }
            int at = o.size();
            o.u16(0).u32(u.code);
            record(o, u, true);
            o.patch16(at, o.size() - at - 2).patch8(9, ++count);
            if (count == 100 || o.size() > 7000) {
                out.add(o.done());
                o = null;
            }
        }
        if (o != null)
            out.add(o.done());
        return out;
    }

    /** TUser.setInfo: QWORD dts key, A id, EncW name, type, DWORD func, byte, [flag, env BE], app. */
    private void record(Pkt.Out o, Member u, boolean withEnv) {
        o.u64(u.link.socketKey).strA(u.userId).bytes(u.name).u8(u.userType).u32(u.userFunc).u8(0);
        if (withEnv) {
            if (u.env != null)
                o.u8(1).bytes(u.env);
            else
                o.u8(0);
            o.u8(APP_TYPE);
        }
    }

    /** 3/17 [0][0][moderator][presenter]. */
    private static byte[] authorityInfo(Session s) {
        return new Pkt.Out(3, 17).u32(0).u32(0).u32(s.moderator).u32(s.presenter).done();
    }

    /** 3/16 op 1 moderator, 2 presenter: the app asks only when allowed, so the server grants. */
    private void authority(Member from, int op, long target) {
        Session s = from.session;
        Member t = s.members.get(target);
        if (t == null || !t.registered)
            return;
        if (op == 1)
            s.moderator = target;
        else if (op == 2)
            s.presenter = target;
        else
            return;
        broadcast(s, authorityInfo(s), 0);
    }

    /** 3/25 (TCP: [code][socket key], the app connects to the DTS port and sends 1/4) or
     * 3/29 (UDP: [code][WORD port][QWORD key], one UDP port per member). */
    private void offerAudio(Member m, String mode) {
        if ("tcp".equals(mode)) {
            m.send(new Pkt.Out(3, 25).u32(m.code).u32(m.link.socketKey).done());
        } else if ("udp".equals(mode)) {
            try {
                if (m.udp == null)
                    m.udp = new UdpLink(m);
                m.send(new Pkt.Out(3, 29).u32(m.code).u16(m.udp.sock.getLocalPort()).u64(m.link.socketKey).done());
            } catch (IOException e) {
                log("no UDP audio port: " + e);
            }
        }
    }

    private void leave(Member m) {
        Session s = m.session;
        s.members.remove(m.code);
        m.dropAudio();
        boolean wasOnAir = s.onAir.remove(m.code);
        if (s.moderator == m.code)
            s.moderator = 0;
        if (s.presenter == m.code)
            s.presenter = 0;
        log("session " + s.id + ": " + m.code + " left");
        if (m.registered) {
            // 3/12 [0][session][codes]: the app reads codes up to the end of its 8192-byte buffer,
            // so the rest is zero-filled rather than left to old bytes
            broadcast(s, new Pkt.Out(3, 12).u32(0).u32(s.id).u32(m.code).padTo(Pkt.MAX).done(), 0);
            if (wasOnAir)
                broadcast(s, layout(s), 0);
        }
        if (s.members.isEmpty())
            sessions.remove(s.id);
    }

    // ------------------------------------------------------------------ 5: session control

    /** 5/0 InitEnvFromMPS (Main.procControlSubInitEnvFromMPS). Bits count from the MSB. Times: the
     * meeting's start, now and its end (from the portal; now for a meeting it does not know). */
    private byte[] initEnv(Session s) {
        long[] t = MeetingTimes.get(s.id);
        int flags = 0x1000 | 0x0800; // chat enable, call enable
        if (s.micMuteAll)
            flags |= 0x2000;
        if (s.audioOnly)
            flags |= 0x0400;
        if (s.mvasPosChange)
            flags |= 0x0010;
        InetAddress mps = bind instanceof Inet4Address ? bind : InetAddress.getLoopbackAddress();
        Pkt.Out o = new Pkt.Out(5, 0).u32(0).u8(flags >> 8).u8(flags) // WORD, big-endian
                .systemTime(localTime(t, 0)).systemTime().systemTime(localTime(t, 1))
                .u8(s.videoLayout).u8(s.frameMode).bytes(mps.getAddress()).u16(getPort())
                .u8((s.allowMicUnMute ? 0x01 : 0) | (t != null && t[2] != 0 ? 0x80 : 0)) // allow mic unmute; bit 0: time-limited
                .u8(s.allowShareAll ? 0x80 : 0)
                .u8(s.maxDoc).u8(s.maxVideo).u16(0).u8(s.quality);
        if (s.supremacyEnv != null)
            o.u8(1).bytes(s.supremacyEnv);
        else
            o.u8(0);
        return o.u32(0).u8(0).u32(0).u32(s.openContent).u32(s.openFile).u8(0).u8(0)
                .u8(2) // IDR period (s)
                .u16(0).u32(0).u8(0).u8(0).u8(0).u8(0).done();
    }

    /** The portal's start (i 0) or end (i 1) in this machine's zone, as the app reads SYSTEMTIME; now when t is null. */
    private static java.time.LocalDateTime localTime(long[] t, int i) {
        return t == null ? java.time.LocalDateTime.now()
                : java.time.LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(t[i]), java.time.ZoneId.systemDefault());
    }

    /** Command 5 from a member: [session][user][...]. */
    private void control(Member m, byte[] f, int sub) {
        Session s = m.session;
        int flag = f.length > 13 ? f[13] : 0;
        switch (sub) {
            case 1: s.audioOnly = flag != 0; broadcast(s, f, m.code); broadcast(s, layout(s), 0); break;
            case 6: s.micMuteAll = flag != 0; broadcast(s, f, m.code); break;
            case 8: s.mvasPosChange = flag != 0; broadcast(s, f, m.code); break;
            case 14: s.allowMicUnMute = flag == 1; broadcast(s, f, m.code); break;
            case 20: s.allowShareAll = flag != 0; broadcast(s, f, 0); break;
            case 11: broadcast(s, f, 0); break; // conference time [..][DWORD seconds left]
            case 7: // session close: to everyone, the sender included (it shows its own end message)
                broadcast(s, new Pkt.Out(5, 7).bytes(f, 5, f.length - 5).u32(0).done(), 0);
                break;
            case 60: // start recording [W title]: 5/63 started (257), already (258) or not permitted (-3759)
                boolean start = s.moderator == m.code && s.recording == null;
                if (start)
                    s.recording = "\\record\\" + s.id + "\\" + recordName(f, ".mp4");
                m.send(new Pkt.Out(5, 63).u32(0).u32(m.code).u8(sub)
                        .u16(s.moderator != m.code ? -3759 : start ? 257 : 258).done());
                break;
            case 61: // stop: 5/63 stopped (259) and 5/64 done (260) with the file; not recording: -3741
                if (s.moderator != m.code || s.recording == null) {
                    m.send(new Pkt.Out(5, 63).u32(0).u32(m.code).u8(sub).u16(s.moderator != m.code ? -3757 : -3741).done());
                    break;
                }
                m.send(new Pkt.Out(5, 63).u32(0).u32(m.code).u8(sub).u16(259).done());
                m.send(new Pkt.Out(5, 64).u32(0).u32(m.code).u8(sub).u16(260).strW(s.recording).done());
                s.recording = null;
                break;
            case 62: // take picture [W path]: 5/65 done (516) with the file, or not permitted (-3503)
                m.send(new Pkt.Out(5, 65).u32(0).u32(m.code).u8(sub).u16(s.moderator == m.code ? 516 : -3503)
                        .strW(s.moderator == m.code ? "\\record\\" + s.id + "\\" + recordName(f, ".jpg") : "").done());
                break;
            case 30: // breakout start, stop, close: to the meeting and its breakout rooms
            case 31:
            case 32:
                Breakouts.setStatus(s.id, sub - 28);
                broadcast(s, f, m.code);
                for (long room : Breakouts.sessions(s.id))
                    if (sessions.containsKey(room))
                        broadcast(sessions.get(room), f, 0);
                break;
            default: break;
        }
    }

    /** A recording or picture file name (the server keeps Windows paths): the title or path of 5/60 or 5/62 [session][user][W text] (or "record") and the time. */
    private static String recordName(byte[] f, String ext) {
        Pkt.In in = new Pkt.In(f);
        in.bytes(8);
        String title = new String(in.bytes(in.u16()), java.nio.charset.StandardCharsets.UTF_16LE);
        return (title.isEmpty() ? "record" : title) + new java.text.SimpleDateFormat("_yyyyMMdd-HHmmss").format(new java.util.Date()) + ext;
    }

    // ------------------------------------------------------------------ 6: messages

    /**
     * Command 6 [sub][target, 0 = everyone][sender][...]: passed unchanged to the target, or to
     * every other member; a few carry state the server keeps for later joiners.
     */
    private void message(Member m, byte[] f, int sub) {
        Session s = m.session;
        if (f.length < 13)
            return;
        long target = Pkt.u32(f, 5);
        switch (sub) {
            case 9: // contents open [..][cid][fid][view]: to everyone, the opener included (its open view follows)
                if (target == 0 && f.length >= 22 && f[21] == 1) {
                    s.openContent = Pkt.u32(f, 13);
                    s.openFile = Pkt.u32(f, 17);
                }
                if (target == 0) {
                    broadcast(s, f, 0);
                    return;
                }
                break;
            case 5: // contents close [..][view]
                if (f.length >= 14 && f[13] == 1)
                    s.openContent = s.openFile = 0;
                break;
            case 15: // supremacy environment [..][1][env][view mode][file sender]
                if (f.length >= 24 && f[13] == 1)
                    s.supremacyEnv = Arrays.copyOfRange(f, 14, 24);
                break;
            case 16: // own environment [..][1][env]
                if (f.length >= 18 && f[13] == 1)
                    m.env = Arrays.copyOfRange(f, 14, 18);
                break;
            case 106: { // breakout room of the target [..][room number][room session]
                Member u = f.length >= 17 ? s.members.get(target) : null;
                if (u != null)
                    Breakouts.assign(s.id, u.userId, Pkt.u32(f, 9), Pkt.u32(f, 13));
                break;
            }
            case 103: // notification [..][WORD len][A id][EncW name][SYSTEMTIME][EncW text]
                if (target == 0)
                    s.notices.add(Arrays.copyOfRange(f, 13, f.length));
                break;
            case 24: { // draw enable [..][user][enable]
                Member u = f.length >= 18 ? s.members.get(Pkt.u32(f, 13)) : null;
                if (u != null) {
                    if (u.env == null)
                        u.env = new byte[4];
                    u.env[0] = (byte) (f[17] != 0 ? u.env[0] | 0x20 : u.env[0] & ~0x20);
                }
                break;
            }
            default: break;
        }
        relay(s, f, target, m.code);
    }

    private void relay(Session s, byte[] f, long target, long sender) {
        if (target == 0) {
            broadcast(s, f, sender);
            return;
        }
        Member t = s.members.get(target);
        if (t != null && t.registered)
            t.send(f);
    }

    /** 60/101 [to][me][EncW text] -> 6/101 to everyone (the asker sees its question only so). */
    private void question(Member m, byte[] f) {
        Pkt.In in = new Pkt.In(f);
        in.u32();
        in.u32();
        byte[] text = in.blob();
        byte[] id = m.userId.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        int dataLen = 2 + id.length + m.name.length + 16 + text.length;
        byte[] q = new Pkt.Out(6, 101).u32(m.code).u32(System.currentTimeMillis())
                .u16(dataLen).u16(id.length).bytes(id).bytes(m.name).systemTime().bytes(text).done();
        m.session.questions.add(Arrays.copyOfRange(q, 13, q.length));
        broadcast(m.session, q, 0);
    }

    /** 6/102 (questions) or 6/104 (notifications) asked before m joined: [me][msec][byte n] n entries, oldest first, as many as fit. */
    private void earlier(Member m, int sub, List<byte[]> entries) {
        if (entries.isEmpty())
            return;
        Pkt.Out o = new Pkt.Out(6, sub).u32(m.code).u32(System.currentTimeMillis()).u8(0);
        int n = 0;
        for (byte[] e : entries) {
            if (n == 127 || o.size() + e.length > Pkt.MAX)
                break;
            o.bytes(e);
            n++;
        }
        m.send(o.patch8(13, n).done());
    }

    /** 0x28/0x0F [0][me][EncW name][EncW text] -> 6/107 [0][session][W id][name][text], to all. */
    private void breakoutChat(Member m, byte[] f) {
        Pkt.In in = new Pkt.In(f);
        in.u32();
        in.u32();
        byte[] name = in.blob(), text = in.blob();
        broadcast(m.session, new Pkt.Out(6, 107).u32(0).u32(m.session.id).strW(m.userId)
                .bytes(name).bytes(text).done(), 0);
    }

    // ------------------------------------------------------------------ 7: media control

    private void mediaControl(Member m, byte[] f, int sub) {
        Session s = m.session;
        if (f.length < 13)
            return;
        long a = Pkt.u32(f, 5), b = Pkt.u32(f, 9);
        switch (sub) {
            case 4: { // camera start request [me][to]...[video on]
                boolean videoOn = f[f.length - 1] == 1;
                Member to = s.members.get(b);
                long mediaCode = to != null ? b : m.code;
                m.videoOn = videoOn;
                if (!s.onAir.contains(m.code))
                    s.onAir.add(m.code);
                m.send(new Pkt.Out(7, 5).u32(0).u32(m.code).u8(1).done());
                broadcast(s, new Pkt.Out(7, 6).u32(0).u32(m.code).u32(mediaCode).u32(0)
                        .u8(1).u8(1).u8(videoOn ? 1 : 0).done(), 0);
                broadcast(s, layout(s), 0);
                break;
            }
            case 7: { // camera stop request [me][user]
                long code = s.members.containsKey(b) ? b : m.code;
                if (s.onAir.remove(code)) {
                    broadcast(s, new Pkt.Out(7, 8).u32(0).u32(code).u32(0).u8(0).done(), 0);
                    broadcast(s, layout(s), 0);
                }
                break;
            }
            case 9: // change position [me][to][from]: swap the two
                if (f.length >= 17) {
                    int i = s.onAir.indexOf(b), j = s.onAir.indexOf(Pkt.u32(f, 13));
                    if (i >= 0 && j >= 0) {
                        s.onAir.set(i, s.onAir.set(j, b));
                        broadcast(s, layout(s), 0);
                    }
                }
                break;
            case 10: // change position by index [me][to][index]
                if (f.length >= 17 && s.onAir.remove(b)) {
                    int i = (int) Math.max(0, Math.min(s.onAir.size(), Pkt.u32(f, 13)));
                    s.onAir.add(i, b);
                    broadcast(s, layout(s), 0);
                }
                break;
            case 11: // camera supremacy: to the user named first
                relay(s, f, a, m.code);
                break;
            case 14: { // video send option [me][user][on]
                Member u = s.members.get(b);
                if (u != null && f.length >= 14 && s.onAir.contains(b)) {
                    u.videoOn = f[13] == 1;
                    broadcast(s, new Pkt.Out(7, 15).u32(0).u32(b).u32(0).u8(u.videoOn ? 1 : 0).done(), 0);
                    broadcast(s, layout(s), 0);
                }
                break;
            }
            case 0xA2: // layout [session][me][layout][...]: the slots follow
                s.videoLayout = f[13];
                broadcast(s, f, 0);
                broadcast(s, layout(s), 0);
                break;
            case 0xA3: // conference / frame mode [session][me][mode]
                if (f[13] == 1 || f[13] == 2)
                    s.frameMode = f[13];
                broadcast(s, f, 0);
                break;
            case 0xA4: // max video counts [session][me][layout][doc][video][quality]
                if (f.length >= 17) {
                    s.maxDoc = f[14] & 0xFF;
                    s.maxVideo = f[15] & 0xFF;
                    s.quality = f[16] & 0xFF;
                }
                broadcast(s, f, 0);
                broadcast(s, layout(s), 0);
                break;
            case 0x53: // shared media (MAC) start, stop and volume [me][sharer]...: to the others
            case 0x55:
            case 0x56:
                broadcast(s, f, m.code);
                break;
            default: break; // 0xA1 key-frame request: senders send key frames every IDR period
        }
    }

    /**
     * 7/3 [0][count][WORD w][WORD h] count x {code, option 1 audio 2 video 0x10 sending, x, y, w, h}:
     * the first maximum-videos on-air members each in a slot of the session's layout, in on-air
     * order; the others audio only, with an empty rectangle.
     */
    private static byte[] layout(Session s) {
        Pkt.Out o = new Pkt.Out(7, 3).u32(0).u32(s.onAir.size()).u16(VIDEO_W).u16(VIDEO_H);
        int max = slots(s), cols = columns(s.videoLayout, max), rows = (max + cols - 1) / cols, i = 0;
        for (long code : s.onAir) {
            Member u = s.members.get(code);
            boolean slot = i < max, video = slot && u != null && u.videoOn && !s.audioOnly;
            int w = slot ? VIDEO_W / cols : 0, h = slot ? VIDEO_H / rows : 0;
            o.u32(code).u8(video ? 0x13 : 0x01).u16(slot ? i % cols * w : 0).u16(slot ? i / cols * h : 0).u16(w).u16(h);
            i++;
        }
        return o.done();
    }

    /** The video slots of the session's layout: its maximum videos (at least one), taken by the first on-air members. */
    private static int slots(Session s) {
        return Math.max(1, s.maxVideo);
    }

    /** Slot columns (this stand-in's reading of the layouts, from the counts the settings offer for each: 1 one row, 2 two rows, others a square grid). */
    private static int columns(int layout, int max) {
        return layout == 1 ? max : layout == 2 ? (max + 1) / 2 : (int) Math.ceil(Math.sqrt(max));
    }

    // ------------------------------------------------------------------ media

    /** Command 8 from a sender: each viewer is shown one on-air sender (see focus). */
    private void video(Member m, byte[] f) {
        Session s = m.session;
        MediaCipher cipher = s.cipher();
        if (cipher == null)
            return;
        VideoRelay.Frame fr = m.video.add(f, cipher);
        if (fr == null)
            return;
        for (Member r : s.registered())
            if (r != m && focus(s, r) == m.code)
                for (byte[] p : r.sink.pack(fr, cipher))
                    r.link.conn.sendMedia(p);
    }

    /** The sender a viewer sees: the presenter, else the moderator, else the first on air, of those in a video slot. */
    private static long focus(Session s, Member viewer) {
        long first = 0, moderator = 0;
        for (long code : s.onAir.subList(0, Math.min(s.onAir.size(), slots(s)))) {
            Member u = s.members.get(code);
            if (u == null || !u.videoOn || code == viewer.code)
                continue;
            if (code == s.presenter)
                return code;
            if (code == s.moderator)
                moderator = code;
            if (first == 0)
                first = code;
        }
        return moderator != 0 ? moderator : first;
    }

    /**
     * Command 9 [codec][blocks][time][sender][blocks...] -> command 11 [codec][receiver][time]
     * [blocks][the same blocks]; the encrypted Opus frames pass unchanged. The sender's level is
     * measured (AudioLevel) and each receiver gets the others' levels (command 12).
     */
    private void audio(Member m, byte[] f) {
        if (f.length < 16)
            return;
        Session s = m.session;
        if (m.meter == null && s.cipher() != null)
            m.meter = AudioLevel.open();
        if (m.meter != null)
            m.level = m.meter.measure(f, s.cipher());
        for (Member r : s.registered()) {
            if (r == m)
                continue;
            r.sendAudio(new Pkt.Out(11, f[4]).u32(r.code).u32(Pkt.u32(f, 6)).u8(f[5])
                    .bytes(f, 14, f.length - 14).done());
            byte[] levels = levels(s, r);
            if (levels != null)
                r.sendAudio(levels);
        }
    }

    /** 12 [receiver][count] count x {code, level 0..100}: the levels of the on-air members other than r; null when none. */
    private static byte[] levels(Session s, Member r) {
        List<Member> speakers = new ArrayList<>();
        for (Member u : s.registered())
            if (u != r && u.level >= 0 && s.onAir.contains(u.code))
                speakers.add(u);
        if (speakers.isEmpty())
            return null;
        Pkt.Out o = new Pkt.Out(12, 0).u32(r.code).u8(speakers.size());
        for (Member u : speakers)
            o.u32(u.code).u8(u.level);
        return o.done();
    }

    /** A member's UDP audio port: answers each live signal (52), takes audio (9). */
    private final class UdpLink {
        final DatagramSocket sock;
        volatile SocketAddress peer;

        UdpLink(Member m) throws IOException {
            sock = new DatagramSocket(new InetSocketAddress(bind, 0));
            Thread t = new Thread(() -> {
                byte[] buf = new byte[Pkt.MAX];
                while (!sock.isClosed()) {
                    try {
                        DatagramPacket d = new DatagramPacket(buf, buf.length);
                        sock.receive(d);
                        byte[] f = Arrays.copyOf(d.getData(), d.getLength());
                        if (f.length < 5 || f[0] != (byte) 0xAF || Pkt.u16(f, 2) != f.length)
                            continue;
                        peer = d.getSocketAddress();
                        if (Pkt.cmd(f) == 52)
                            send(f);
                        else if (Pkt.cmd(f) == 9)
                            synchronized (DtsServer.this) {
                                if (m.udp == this && m.registered)
                                    audio(m, f);
                            }
                    } catch (IOException e) {
                        // closed or one bad datagram
                    }
                }
            }, "dts.udp");
            t.setDaemon(true);
            t.start();
        }

        void send(byte[] f) {
            try {
                sock.send(new DatagramPacket(f, f.length, peer));
            } catch (IOException e) {
                // lost, as UDP may be
            }
        }
    }

    // ------------------------------------------------------------------ helpers

    /** To every registered member of the session except the one with code `except`. */
    private static void broadcast(Session s, byte[] f, long except) {
        for (Member m : s.members.values())
            if (m.registered && m.code != except)
                m.send(f);
    }

}
