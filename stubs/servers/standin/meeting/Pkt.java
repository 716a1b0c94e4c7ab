/*
 * Stands for the meeting servers' side of the app's packet format (TPacket.java): a frame is
 * 0xAF, command, WORD total length (header included, at most 8192), then the body, which starts
 * with a sub-command byte. All integers are little-endian unless a method says otherwise.
 */
package standin.meeting;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class Pkt {
    static final int MAX = 8192;

    private Pkt() {
    }

    /** Reads one frame; null at a clean end of stream. A bad marker or length ends the stream. */
    static byte[] read(InputStream in) throws IOException {
        byte[] head = new byte[4];
        if (!fill(in, head, 0, 4, true))
            return null;
        int len = (head[2] & 0xFF) | (head[3] & 0xFF) << 8;
        if (head[0] != (byte) 0xAF || len < 4 || len > MAX)
            throw new IOException("bad frame header " + (head[0] & 0xFF) + "/" + len);
        byte[] frame = Arrays.copyOf(head, len);
        fill(in, frame, 4, len - 4, false);
        return frame;
    }

    private static boolean fill(InputStream in, byte[] b, int off, int n, boolean eofOk) throws IOException {
        int done = 0;
        while (done < n) {
            int r = in.read(b, off + done, n - done);
            if (r < 0) {
                if (eofOk && done == 0)
                    return false;
                throw new EOFException();
            }
            done += r;
        }
        return true;
    }

    static int cmd(byte[] f) {
        return f[1] & 0xFF;
    }

    static int sub(byte[] f) {
        return f.length > 4 ? f[4] & 0xFF : -1;
    }

    static long u32(byte[] b, int at) {
        return (b[at] & 0xFFL) | (b[at + 1] & 0xFFL) << 8 | (b[at + 2] & 0xFFL) << 16 | (b[at + 3] & 0xFFL) << 24;
    }

    static int u16(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8;
    }

    static void put32(byte[] b, int at, long v) {
        for (int i = 0; i < 4; i++)
            b[at + i] = (byte) (v >>> (8 * i));
    }

    static void put16(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >>> 8);
    }

    /** Builds one frame. */
    static final class Out {
        private final byte[] b = new byte[MAX];
        private int n = 4;

        Out(int cmd, int sub) {
            b[0] = (byte) 0xAF;
            b[1] = (byte) cmd;
            u8(sub);
        }

        int size() {
            return n;
        }

        /** Overwrites a byte or WORD written earlier (counts and lengths known only later). */
        Out patch8(int at, int v) {
            b[at] = (byte) v;
            return this;
        }

        Out patch16(int at, int v) {
            put16(b, at, v);
            return this;
        }

        Out u8(int v) {
            room(1);
            b[n++] = (byte) v;
            return this;
        }

        Out u16(int v) {
            room(2);
            put16(b, n, v);
            n += 2;
            return this;
        }

        Out u32(long v) {
            room(4);
            put32(b, n, v);
            n += 4;
            return this;
        }

        Out u64(long v) {
            return u32(v).u32(v >>> 32);
        }

        Out bytes(byte[] a, int off, int len) {
            room(len);
            System.arraycopy(a, off, b, n, len);
            n += len;
            return this;
        }

        Out bytes(byte[] a) {
            return bytes(a, 0, a.length);
        }

        /** WORD byte count + US-ASCII (TPacket.writeA). */
        Out strA(String s) {
            byte[] a = s.getBytes(StandardCharsets.US_ASCII);
            return u16(a.length).bytes(a);
        }

        /** WORD byte count + UTF-16LE (TPacket.writeW). */
        Out strW(String s) {
            byte[] a = s.getBytes(StandardCharsets.UTF_16LE);
            return u16(a.length).bytes(a);
        }

        /** Windows SYSTEMTIME of now, month 1-based: 8 WORDs. */
        Out systemTime() {
            return systemTime(java.time.LocalDateTime.now());
        }

        Out systemTime(java.time.LocalDateTime t) {
            return u16(t.getYear()).u16(t.getMonthValue()).u16(t.getDayOfWeek().getValue() % 7).u16(t.getDayOfMonth())
                    .u16(t.getHour()).u16(t.getMinute()).u16(t.getSecond()).u16(t.getNano() / 1_000_000);
        }

        /** Pads with zeros up to the given total length. */
        Out padTo(int total) {
            room(total - n);
            n = Math.max(n, total);
            return this;
        }

        byte[] done() {
            put16(b, 2, n);
            return Arrays.copyOf(b, n);
        }

        private void room(int k) {
            if (n + k > MAX)
                throw new IllegalStateException("packet over " + MAX + " bytes");
        }
    }

    /** Reads a frame's body after the sub-command byte. Reading past the end throws. */
    static final class In {
        final byte[] b;
        int p = 5;

        In(byte[] frame) {
            b = frame;
        }

        int left() {
            return b.length - p;
        }

        private void need(int k) {
            if (k < 0 || p + k > b.length)
                throw new IllegalArgumentException("short packet cmd " + cmd(b) + "/" + sub(b));
        }

        int u8() {
            need(1);
            return b[p++] & 0xFF;
        }

        int u16() {
            need(2);
            p += 2;
            return Pkt.u16(b, p - 2);
        }

        long u32() {
            need(4);
            p += 4;
            return Pkt.u32(b, p - 4);
        }

        long u64() {
            long lo = u32();
            return lo | u32() << 32;
        }

        byte[] bytes(int k) {
            need(k);
            p += k;
            return Arrays.copyOfRange(b, p - k, p);
        }

        String strA() {
            return new String(bytes(u16()), StandardCharsets.US_ASCII);
        }

        /** An encrypted string kept whole, WORD length included, to be passed on unchanged. */
        byte[] blob() {
            need(2);
            int k = Pkt.u16(b, p);
            need(2 + k);
            p += 2 + k;
            return Arrays.copyOfRange(b, p - 2 - k, p);
        }
    }
}
