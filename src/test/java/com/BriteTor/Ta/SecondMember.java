package com.BriteTor.Ta;

import com.BriteTor.Ta.Converters.ConvertInt;
import com.BriteTor.Ta.Crypto.RSACrypto;
import com.BriteTor.Ta.NativeLibs.SeedX;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** A second meeting member: a plain DTS client (handshake, key exchange, registration, chat) built on the app's TPacket/RSACrypto/SeedX. */
final class SecondMember implements AutoCloseable {
    private final SeedX seedX = new SeedX();
    private final List<TPacket> received = new ArrayList<>();
    private Socket socket, css;
    private OutputStream out;
    private int[] roundKey;
    long code;
    int userFunc = 70; // 3/5 user functions; bit 0 lets the member take authority itself
    private long session;

    void join(String host, int port, long session, String id, String name) throws Exception {
        this.session = session;
        socket = new Socket(host, port);
        out = socket.getOutputStream();
        reader(socket);
        TPacket p = packet(1); p.write((byte) 1); p.write((byte) 3); p.write(0x00012001); send(p);
        TPacket r = expect(1, 2);
        r.readDWORD();
        long socketKey = r.readDWORD();
        p = packet(3); p.write((byte) 1); p.write((int) socketKey); p.write((int) session); p.write((byte) 2); p.writeA(id); send(p);
        code = expect(3, 2).readDWORD();
        RSACrypto.CreateKeyPair(); // the app's static key pair: the room has finished its own exchange by now
        byte[] blob = RSACrypto.GetPublicKeyByteArray();
        p = packet(3); p.write((byte) 3); p.write(0); p.write((int) code); p.write((int) session); p.WriteWithLength(blob, (short) blob.length); send(p);
        r = expect(3, 4); r.skipRead(8);
        byte[] k = new byte[r.readWORD()]; r.Read(k, k.length);
        RSACrypto.ReverseMemory(k);
        roundKey = seedX.seedXInit(RSACrypto.Decoding(k));
        p = packet(3); p.write((byte) 5); p.write((byte) 1); p.write((byte) 4); p.write((byte) 1);
        p.writeA("12345"); p.write((short) 0); writeEncW(p, name); p.write((byte) 0); p.write(userFunc);
        writeEncW(p, "127.0.0.1"); writeEncW(p, "127.0.0.1"); writeEncW(p, ""); writeEncW(p, "");
        send(p);
        expect(3, 8);
    }

    void chat(String text) throws IOException {
        TPacket p = packet(6); p.write((byte) 2); p.write(0); p.write((int) code); writeEncW(p, text); send(p);
    }

    /** The next chat text (6/2) another member sent. */
    String nextChat(long timeoutMs) throws Exception {
        TPacket r = expect(6, 2, timeoutMs);
        r.readDWORD(); r.readDWORD();
        return readEncW(r);
    }

    /** Uploads a content to the CSS as another client would (0xC8/4, 0xC9/1, then 5, 12 per block per page, 3) and opens its first page for everyone (6/9); returns its id. Pages are files 1, 2, ...; page n > 1 is named "title n". */
    long share(String host, int port, long session, int type, String title, byte[]... pages) throws Exception {
        try (Socket css = new Socket(host, port)) {
            css.setSoTimeout(5000);
            DataInputStream in = new DataInputStream(css.getInputStream());
            OutputStream o = css.getOutputStream();
            TPacket p = packet(0xC8); p.write((byte) 4); p.write(0); p.write((int) session); p.write((byte) 1); p.writeA("bob@example.com"); send(o, p);
            frame(in);
            p = packet(0xC9); p.write((byte) 1); p.write(0); p.write((byte) type); p.write(pages.length); p.write((byte) 0); p.write((byte) 1); p.write((byte) 0); writeEncW(p, title); send(o, p);
            TPacket r = frame(in); r.skipRead(9);
            long cid = r.readDWORD();
            for (int fid = 1; fid <= pages.length; fid++) {
                byte[] data = pages[fid - 1];
                p = packet(0xC9); p.write((byte) 5); p.write((int) cid); p.write(fid); p.write(fid); p.write(data.length); p.write((byte) 10); writeEncW(p, fid == 1 ? title : title + " " + fid); send(o, p);
                frame(in);
                for (int at = 0; at < data.length; at += 8000) { // one frame holds at most 8192 bytes; fewer than 10 blocks get only the final answer
                    int n = Math.min(8000, data.length - at);
                    p = packet(0xC9); p.write((byte) 12); p.write((int) cid); p.write(fid); p.write(at); p.write(n); p.write(data, at, n); send(o, p);
                }
                frame(in);
            }
            p = packet(0xC9); p.write((byte) 3); p.write((int) cid); send(o, p);
            p = packet(6); p.write((byte) 9); p.write(0); p.write((int) code); p.write((int) cid); p.write(1); p.write((byte) 1); p.write(0); send(p);
            return cid;
        }
    }

    /** A poll file (TFXPollContent): header, enable, anonymous, multiple answers, then title and items as SeedX blobs. */
    byte[] pollFile(boolean anonymous, boolean multiple, String title, String... items) {
        TPacket p = new TPacket(8192);
        p.write("TommsFactory Polling Data File Ver 1.7".getBytes(StandardCharsets.UTF_16LE));
        p.write(1); p.write(anonymous ? 1 : 0); p.write(multiple ? 1 : 0);
        p.write(enc(title));
        for (String s : items) p.write(enc(s));
        return java.util.Arrays.copyOf(p.GetBuffer(), p.GetCurrentWriteIndex());
    }

    /** Votes (6/10): [target 0][me][1][notice 1][elapsed ms][7 answers][W user id]. */
    void vote(String userId, long elapsedMs, boolean... answers) throws IOException {
        TPacket p = packet(6); p.write((byte) 10); p.write(0); p.write((int) code); p.write((byte) 1); p.write((byte) 1); p.write((int) elapsedMs);
        for (int i = 0; i < 7; i++) p.write((byte) (i < answers.length && answers[i] ? 1 : 0));
        p.writeW(userId); send(p);
    }

    /** Poll control (6/11): [target 0][me][1][command: 2 reset, 3 end][enable]. */
    void pollControl(int command) throws IOException {
        TPacket p = packet(6); p.write((byte) 11); p.write(0); p.write((int) code); p.write((byte) 1); p.write((byte) command); p.write((byte) (command == 2 ? 1 : 0)); send(p);
    }

    /** The next poll vote (6/10: notice, elapsed, 7 answers, ...) or control (6/11: command, enable) another member sent, after [target][sender][1]. */
    TPacket nextPoll(int sub, long timeoutMs) throws Exception {
        TPacket r = expect(6, sub, timeoutMs);
        r.skipRead(9);
        return r;
    }

    /** 3/16: gives authority op (1 moderator, 2 presenter) to target, as a host does. */
    void grantAuthority(int op, long target) throws IOException {
        TPacket p = packet(3); p.write((byte) 16); p.write((int) session); p.write((int) code); p.write((byte) op); p.write((int) target); send(p);
    }

    /** The next authority state (3/17): {moderator, presenter}. */
    long[] nextAuthority(long timeoutMs) throws Exception {
        TPacket r = expect(3, 17, timeoutMs);
        r.skipRead(8);
        return new long[] {r.readDWORD(), r.readDWORD()};
    }

    /** 6/17: asks member to for authority (1 moderator, 2 presenter). */
    void callPermission(long to, int call) throws IOException {
        TPacket p = packet(6); p.write((byte) 17); p.write((int) to); p.write((int) code); p.write((byte) call); send(p);
    }

    /** The next authority request (6/17) to this member: {from, call}. */
    long[] nextCallPermission(long timeoutMs) throws Exception {
        TPacket r = expect(6, 17, timeoutMs);
        r.skipRead(4);
        return new long[] {r.readDWORD(), r.readByte()};
    }

    /** 60/101: a question to everyone. */
    void question(String text) throws IOException {
        TPacket p = packet(60); p.write((byte) 101); p.write(0); p.write((int) code); writeEncW(p, text); send(p);
    }

    /** The next question text (6/101 [from][msec][WORD len][A id][EncW name][SYSTEMTIME][EncW text]). */
    String nextQuestion(long timeoutMs) throws Exception {
        TPacket r = expect(6, 101, timeoutMs);
        r.skipRead(10); r.skipRead(r.readWORD()); readEncW(r); r.skipRead(16);
        return readEncW(r);
    }

    /** 6/103 to everyone, an organizer's notification: [0][msec][WORD len][A id][EncW name][SYSTEMTIME][EncW text]. */
    void notification(String text) throws Exception {
        TPacket p = packet(6); p.write((byte) 103); p.write(0); p.write(0); p.write((short) 0);
        p.writeA(""); writeEncW(p, ""); p.write(SYSTEMTIME.getCurrentSystemTime()); writeEncW(p, text);
        p.MakePacketLength();
        ConvertInt.SetShort(p.GetBuffer(), 13, (short) (p.GetPacketLength() - 15));
        send(p);
    }

    /** 6/110 on-screen notice to everyone: [time 0][RGBA][EncW text]. */
    void displayNotice(String text) throws IOException {
        TPacket p = packet(6); p.write((byte) 110); p.write(0); p.write(-1); writeEncW(p, text); send(p);
    }

    /** A session control (5/sub) from this member: [session][me][flag byte, or DWORD when wide]. */
    void control(int sub, long value, boolean wide) throws IOException {
        TPacket p = packet(5); p.write((byte) sub); p.write((int) session); p.write((int) code);
        if (wide) p.write((int) value); else p.write((byte) value);
        send(p);
    }

    /** A message (6/sub) of DWORDs, e.g. exam start 6/59 [0][me] or a breakout room 6/106 [receiver][room number][room session]. */
    void message(int sub, long... dwords) throws IOException {
        TPacket p = packet(6); p.write((byte) sub);
        for (long d : dwords) p.write((int) d);
        send(p);
    }

    /** The next cmd/sub packet this member got, read position after the sub byte. */
    TPacket next(int cmd, int sub) throws Exception {
        return expect(cmd, sub, 5000);
    }

    /** Command 9 as CaptureAudio packs it: codec 5, the blocks' count, time, me, then the frames. */
    void audio(TAudioEncoderBase encoder, short[][] blocks, int time) throws IOException {
        TPacket p = packet(9); p.write((byte) 5); p.write((byte) blocks.length); p.write(time); p.write((int) code);
        frames(p, encoder, blocks, time); send(p);
    }

    /** Command 50, shared-media audio in the normal layout: [sub][0][me][count][time], then the frames. */
    void streamAudio(TAudioEncoderBase encoder, short[][] blocks, int time) throws IOException {
        TPacket p = packet(50); p.write((byte) 5); p.write(0); p.write((int) code); p.write((byte) blocks.length); p.write(time);
        frames(p, encoder, blocks, time); send(p);
    }

    /** [WORD len][Opus frame], then [DWORD time][WORD len][frame] per further block; frames SeedX-encrypted by SeedXUtil's audio rule. */
    private void frames(TPacket p, TAudioEncoderBase encoder, short[][] blocks, int time) {
        for (int i = 0; i < blocks.length; i++) {
            if (i > 0) p.write(time + 20 * i);
            byte[] f = encoder.encode(blocks[i]);
            if (f.length >= 16) seedX.encryptMediaData(f, 0, f.length - f.length % 16, roundKey);
            p.WriteWithLength(f, (short) f.length);
        }
    }

    /** The PCM of the next command 11 (audio to me: [receiver][time][count] and the frames). */
    short[] nextAudio(TAudioDecoderBase decoder, long timeoutMs) throws Exception {
        TPacket r = expect(11, 5, timeoutMs);
        r.skipRead(8);
        int n = r.readByte();
        short[] pcm = new short[0];
        for (int i = 0; i < n; i++) {
            if (i > 0) r.skipRead(4);
            byte[] f = new byte[r.readWORD()]; r.readBytes(f);
            if (f.length >= 16) seedX.decryptMediaData(f, 0, f.length - f.length % 16, roundKey);
            short[] s = decoder.decode(f);
            pcm = java.util.Arrays.copyOf(pcm, pcm.length + s.length);
            System.arraycopy(s, 0, pcm, pcm.length - s.length, s.length);
        }
        return pcm;
    }

    /** 7/0x53 shared media (MAC) starts with me as sharer: no video; audio Opus at rate, 16 bits, channels. */
    void macStart(int rate, int channels) throws IOException {
        TPacket p = packet(7); p.write((byte) 0x53); p.write((int) code); p.write((int) code);
        p.write((byte) 0); p.write((byte) 0); p.write((short) 0); p.write((short) 0);
        p.write((byte) 1); p.write((byte) 5); p.write((short) rate); p.write((byte) 16); p.write((byte) channels);
        p.write((short) 0); p.write((short) 0); send(p);
    }

    /** 7/0x56 the shared media's volume (percent), 7/0x55 its stop. */
    void macVolume(int percent) throws IOException {
        TPacket p = packet(7); p.write((byte) 0x56); p.write((int) code); p.write((int) code); p.write(percent); send(p);
    }

    void macStop() throws IOException {
        TPacket p = packet(7); p.write((byte) 0x55); p.write((int) code); p.write((int) code); p.write((int) code); send(p);
    }

    /** A lasting CSS connection (0xC8/4 init, 8 session check); its frames arrive with the DTS ones. */
    void joinCss(String host, int port) throws Exception {
        css = new Socket(host, port);
        reader(css);
        TPacket p = packet(0xC8); p.write((byte) 4); p.write(0); p.write((int) session); p.write((byte) 1); p.writeA("bob@example.com"); send(css.getOutputStream(), p);
        expect(0xC8, 5);
        p = packet(0xC8); p.write((byte) 8); p.write((short) 0); p.write((short) 0); send(css.getOutputStream(), p);
        expect(0xC8, 9);
    }

    /** Downloads a page, or its annotation file, from the CSS (0xC9/9, then 10, 12 ..., 10 code 2); null when there is none. */
    byte[] download(long cid, long fid, boolean annotation) throws Exception {
        TPacket p = packet(0xC9); p.write((byte) 9); p.write((int) session); p.write((int) cid); p.write((int) fid); p.write((byte) (annotation ? 1 : 0)); p.write(10);
        send(css.getOutputStream(), p);
        TPacket r = expect(0xC9, 10); r.skipRead(12);
        if (r.readDWORD() != 1) return null;
        java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
        for (long size = r.readDWORD(); data.size() < size; ) {
            r = expect(0xC9, 12); r.skipRead(12);
            byte[] b = new byte[(int) r.readDWORD()]; r.readBytes(b); data.write(b);
        }
        expect(0xC9, 10);
        return data.toByteArray();
    }

    /** 0xCA/6 [content][type][0xFF accessible unchanged][1 deleted][EncW name] on the CSS link: the owner deletes a content. */
    void deleteContent(long cid, int type, String name) throws IOException {
        TPacket p = packet(0xCA); p.write((byte) 6); p.write((int) cid); p.write((byte) type); p.write((byte) 0xFF); p.write((byte) 1); writeEncW(p, name);
        send(css.getOutputStream(), p);
    }

    /** 6/24 [to][me][target][enable]: the moderator lets target draw. */
    void drawEnable(long target, boolean enable) throws IOException {
        TPacket p = packet(6); p.write((byte) 24); p.write((int) target); p.write((int) code); p.write((int) target); p.write((byte) (enable ? 1 : 0)); send(p);
    }

    /** 6/6 [0][me][cid][fid][show 1][draw] to everyone; a null draw sends 6/7 [0][me][1], erase all. */
    void draw(long cid, long fid, TFDraw draw) throws IOException {
        TPacket p = packet(6); p.write((byte) (draw == null ? 7 : 6)); p.write(0); p.write((int) code);
        if (draw == null) p.write((byte) 1);
        else { p.write((int) cid); p.write((int) fid); p.write((byte) 1); ByteBuffer d = draw.makeData(); p.write(d.GetData(), (short) d.getCurrentWriteIndex()); }
        send(p);
    }

    /** 7/4 camera start request for myself with video on: goes on air sending video. */
    void cameraOn() throws IOException {
        TPacket p = packet(7); p.write((byte) 4); p.write((int) code); p.write((int) code); p.write((byte) 1); send(p);
    }

    /** One H.264 frame in one command-8 packet, as VideoSender packs it: [1][option first|last|key][time][index][me][WORD w][WORD h][data], SeedXUtil's video rule from 16. */
    void video(int time, int index, boolean key, byte[] frame) throws IOException {
        TPacket p = packet(8); p.write((byte) 1); p.write((byte) (3 | (key ? 4 : 0))); p.write(time); p.write((short) index); p.write((int) code);
        p.write((short) 640); p.write((short) 360); p.write(frame);
        int n = (int) p.GetCurrentWriteIndex() - 16;
        seedX.encryptMediaData(p.GetBuffer(), 16, Math.min(512, n - n % 16), roundKey);
        send(p);
    }

    /** The next frame of command 10 (video to me: [option][time][index][session type][sender], data from 17, SeedXUtil's video rule; the first packet's WORD w, WORD h; records [start-code length][WORD len][bytes]), its records joined. */
    byte[] nextVideo(long timeoutMs) throws Exception {
        java.io.ByteArrayOutputStream frame = new java.io.ByteArrayOutputStream();
        for (int option = 0; (option & 1) == 0; ) {
            TPacket r = expect(10, 1, timeoutMs);
            int n = r.GetPacketLength() - 17;
            if (n >= 16) seedX.decryptMediaData(r.GetBuffer(), 17, Math.min(512, n - n % 16), roundKey);
            option = r.readByte();
            r.skipRead((option & 2) != 0 ? 15 : 11);
            while (r.GetLeftReadableBufferLength() > 0) {
                r.readByte();
                byte[] b = new byte[r.readWORD()]; r.readBytes(b); frame.write(b);
            }
        }
        return frame.toByteArray();
    }

    @Override
    public void close() throws IOException {
        if (socket != null) socket.close();
        if (css != null) css.close();
    }

    private void reader(Socket s) {
        Thread reader = new Thread(() -> read(s));
        reader.setDaemon(true);
        reader.start();
    }

    private void read(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                TPacket p = frame(in);
                synchronized (received) { received.add(p); }
            }
        } catch (IOException ignored) {
        }
    }

    /** The next frame, read position after its header. */
    private static TPacket frame(DataInputStream in) throws IOException {
        byte[] b = new byte[8192];
        in.readFully(b, 0, 4);
        int len = ConvertInt.GetWORD(b, 2);
        in.readFully(b, 4, len - 4);
        TPacket p = new TPacket(b);
        p.SetReadIndex((short) 4);
        p.SetPacketLength2WriteIndex();
        return p;
    }

    private static TPacket packet(int cmd) { TPacket p = new TPacket(8192); p.MakeHeader((byte) cmd); return p; }

    private void send(TPacket p) throws IOException { send(out, p); }

    private static void send(OutputStream o, TPacket p) throws IOException { p.MakePacketLength(); o.write(p.GetBuffer(), 0, p.GetPacketLength()); o.flush(); }

    private TPacket expect(int cmd, int sub) throws Exception { return expect(cmd, sub, 5000); }

    TPacket expect(int cmd, int sub, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            synchronized (received) {
                for (Iterator<TPacket> it = received.iterator(); it.hasNext(); ) {
                    TPacket p = it.next();
                    if ((p.GetCommand() & 0xFF) == cmd && (p.GetBuffer()[4] & 0xFF) == sub) { it.remove(); p.readByte(); return p; }
                }
            }
            Thread.sleep(5);
        }
        throw new AssertionError("second member got no " + cmd + "/" + sub);
    }

    /** SeedXUtil's wide encrypted string: header byte (0x10 | padding), block size, SeedX blocks of UTF-16LE. */
    private void writeEncW(TPacket p, String s) {
        if (s.isEmpty()) p.write((short) 0);
        else { byte[] b = enc(s); p.WriteWithLength(b, (short) b.length); }
    }

    private byte[] enc(String s) {
        byte[] u = s.getBytes(StandardCharsets.UTF_16LE);
        int rem = (16 - u.length % 16) % 16, block = u.length + rem;
        byte[] b = new byte[5 + block];
        System.arraycopy(u, 0, b, 5, u.length);
        b[0] = (byte) (0x10 | rem); ConvertInt.SetInt(b, 1, block);
        seedX.seedXEncoder(b, 5, block, roundKey);
        return b;
    }

    private String readEncW(TPacket p) throws Exception {
        int n = p.readWORD();
        if (n == 0) return null;
        byte[] b = new byte[n]; p.readBytes(b);
        int rem = b[0] & 0x0F, block = ConvertInt.GetInt(b, 1);
        seedX.seedXDecoder(b, 5, block, roundKey);
        return new String(b, 5, block - rem, StandardCharsets.UTF_16LE).trim();
    }
}
