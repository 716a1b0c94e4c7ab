/*
 * Stand-in for the meeting's CSS (the content server the app's Main talks to on socket 1):
 * handshake and session check (0xC8), the content and file lists (0xCA), uploads and block-wise
 * downloads (0xC9), and the annotation file of each page (command 6 records appended, cleared),
 * with add notices to the other clients of the same meeting. Files live in memory; titles, file
 * names and the (SeedX-encrypted) files are kept exactly as the uploader sent them, since all
 * clients of a meeting share one key. Loopback only: binds to css.host (or host) : css.port.
 */
package standin.meeting;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.CRC32;

public final class CssServer extends LinkServer<CssServer.Client> {
    private static final long VERSION = 0x00010001L; // the only major version the app accepts
    private static final int BLOCK = Pkt.MAX - 4 - 1 - 16; // file bytes per 0xC9/12 frame
    private static final int UPLOAD_BATCH = 10;          // chunks the app sends per go-ahead

    private final Map<Long, Room> rooms = new HashMap<>();
    private long nextContentId = 0x1001, nextClientCode = 5001, nextSocketKey = 0x0C550001L;

    /** Settings: host / css.host, css.port (0 = any free port), meeting.log. */
    public static CssServer start(Properties settings) throws IOException {
        CssServer s = new CssServer(settings);
        s.listen();
        return s;
    }

    private CssServer(Properties p) throws IOException {
        super(p, "css", "18091");
    }

    public void stop() {
        closeListener();
        synchronized (this) {
            for (Room r : rooms.values())
                for (Client c : r.clients)
                    c.conn.close();
            rooms.clear();
        }
    }

    /** Removes a content and tells the meeting's clients (0xCA/6 with "deleted"). */
    public synchronized void removeContent(long sessionId, long contentId) {
        Room r = rooms.get(sessionId);
        Content c = r == null ? null : r.contents.remove(contentId);
        if (c != null)
            for (Client k : r.clients)
                if (k.checked)
                    k.conn.send(new Pkt.Out(0xCA, 6).u32(0).u32(0).u32(contentId).u8(0xFF).u8(0xFF).u8(1)
                            .u16(0).done());
    }

    // ------------------------------------------------------------------ state

    private static final class Room {
        final Map<Long, Content> contents = new LinkedHashMap<>();
        final Set<Client> clients = new HashSet<>();
    }

    private static final class Content {
        final long id;
        final int type, breakout;
        byte[] title; // EncW as uploaded
        final Map<Long, Page> pages = new LinkedHashMap<>();

        Content(long id, int type, byte[] title, int breakout) {
            this.id = id;
            this.type = type;
            this.title = title;
            this.breakout = breakout;
        }
    }

    private static final class Page {
        final long id, size;
        final byte[] name; // EncW as uploaded
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        final ByteArrayOutputStream annotation = new ByteArrayOutputStream();
        int batch;

        Page(long id, long size, byte[] name) {
            this.id = id;
            this.size = size;
            this.name = name;
        }
    }

    /** A file going out in blocks of BLOCK bytes, `blocks` per go-ahead. */
    private static final class Download {
        final long session, content, file;
        final byte[] data;
        final int blocks;
        int at;

        Download(long session, long content, long file, byte[] data, int blocks) {
            this.session = session;
            this.content = content;
            this.file = file;
            this.data = data;
            this.blocks = Math.max(1, blocks);
        }
    }

    static final class Client {
        final Conn conn;
        final long socketKey;
        long code, session;
        boolean checked;
        Room room;
        Content upload; // being uploaded, not yet listed
        Download download;

        Client(Conn conn, long socketKey) {
            this.conn = conn;
            this.socketKey = socketKey;
        }
    }

    // ------------------------------------------------------------------ connections

    @Override
    Client open(Conn conn) {
        return new Client(conn, nextSocketKey++);
    }

    @Override
    Conn conn(Client c) {
        return c.conn;
    }

    @Override
    void closed(Client c) {
        if (c.room != null)
            c.room.clients.remove(c);
    }

    @Override
    void handle(Client c, byte[] f) {
        int cmd = Pkt.cmd(f), sub = Pkt.sub(f);
        Pkt.In in = new Pkt.In(f);
        if (cmd == 0xC8) {
            init(c, in, sub);
            return;
        }
        if (c.room == null)
            return;
        switch (cmd) {
            case 0xCA: list(c, in, sub); break;
            case 0xC9: control(c, in, sub); break;
            case 6: annotation(c, in, sub); break;
            default: break; // 0x10 live signal
        }
    }

    // ------------------------------------------------------------------ 0xC8 handshake

    private void init(Client c, Pkt.In in, int sub) {
        switch (sub) {
            case 2: // request info -> [major][minor = socket key]
                c.conn.send(new Pkt.Out(0xC8, 3).u32(VERSION).u32(c.socketKey).done());
                break;
            case 10: { // breakout: [session][WORD n][PUBLICKEYBLOB] -> 7 [WORD n][RSA(key) reversed]
                long session = in.u32();
                byte[] wrapped;
                try {
                    wrapped = SessionKeys.wrap(SessionKeys.keyFor(session), in.bytes(in.u16()));
                } catch (Exception e) {
                    log("key exchange failed: " + e);
                    wrapped = new byte[0];
                }
                c.conn.send(new Pkt.Out(0xC8, 7).u16(wrapped.length).bytes(wrapped).done());
                break;
            }
            case 4: { // client init [socket key][session][1][A user id][opt 1, last code]
                in.u32();
                long session = in.u32();
                in.u8();
                String user = in.strA();
                if (c.room != null)
                    c.room.clients.remove(c);
                c.session = session;
                c.code = nextClientCode++;
                c.room = rooms.computeIfAbsent(session, k -> new Room());
                c.room.clients.add(c);
                log("session " + session + ": " + user + " is " + c.code);
                c.conn.send(new Pkt.Out(0xC8, 5).u32(c.code).u8(0).u8(0).done());
                break;
            }
            case 8: // session check [EncA "12345"][EncA password]: the portal already let the user in
                if (c.room != null) {
                    c.checked = true;
                    c.conn.send(new Pkt.Out(0xC8, 9).u32(1).done());
                }
                break;
            default: break;
        }
    }

    // ------------------------------------------------------------------ 0xCA lists

    private void list(Client c, Pkt.In in, int sub) {
        Room r = c.room;
        if (sub == 1) { // [session] -> one 0xCA/2 per content, or one with count 0
            List<Content> all = new ArrayList<>();
            for (Content k : r.contents.values())
                if (!k.pages.isEmpty())
                    all.add(k);
            if (all.isEmpty())
                c.conn.send(new Pkt.Out(0xCA, 2).u32(0).done());
            for (Content k : all)
                c.conn.send(item(new Pkt.Out(0xCA, 2).u32(all.size()), k).u8(0).u8(k.breakout).done());
        } else if (sub == 3) { // [session][content] -> one 0xCA/4 per file
            in.u32();
            Content k = r.contents.get(in.u32());
            if (k == null)
                return;
            for (Page p : k.pages.values()) {
                byte[] data = p.data.toByteArray();
                CRC32 crc = new CRC32();
                crc.update(data);
                c.conn.send(new Pkt.Out(0xCA, 4).u32(k.pages.size()).u32(0).u32(k.id).u32(p.id).u32(0)
                        .u8(p.annotation.size() > 0 ? 1 : 0).u32(0).bytes(p.name).bytes(p.name)
                        .u32(crc.getValue()).done());
            }
        } else if (sub == 6) { // [content][type][accessible][deleted][EncW name]: 0xFF = unchanged
            Content k = r.contents.get(in.u32());
            in.u8();
            in.u8();
            boolean deleted = in.u8() == 1;
            byte[] name = in.blob();
            if (k == null)
                return;
            if (deleted) {
                removeContent(c.session, k.id);
                return;
            }
            if (name.length > 2)
                k.title = name;
            for (Client o : r.clients)
                if (o != c && o.checked)
                    o.conn.send(new Pkt.Out(0xCA, 6).u32(0).u32(0).u32(k.id).u8(0xFF).u8(0xFF).u8(0xFF)
                            .bytes(name).done());
        }
    }

    /** [4 bytes][content][type][file count][public][accessible][EncW title] (0xCA/2 and /5). */
    private static Pkt.Out item(Pkt.Out o, Content k) {
        return o.u32(0).u32(k.id).u8(k.type).u32(k.pages.size()).u8(1).u8(1).bytes(k.title);
    }

    // ------------------------------------------------------------------ 0xC9 upload / download

    private void control(Client c, Pkt.In in, int sub) {
        switch (sub) {
            case 1: { // upload prepare [0][type][file count][secret][shared][bg][EncW title][opt breakout]
                in.u32();
                int type = in.u8();
                in.u32();
                in.u8();
                in.u8();
                in.u8();
                byte[] title = in.blob();
                int breakout = in.left() > 0 ? in.u8() : 0;
                long id = nextContentId++;
                c.upload = new Content(id, type, title, breakout);
                // [requester][0][W3][W4]: the app reads one as the result and the other as the
                // content id, the two the other way round than named, so both carry the id
                c.conn.send(new Pkt.Out(0xC9, 4).u32(c.code).u32(0).u32(id).u32(id).done());
                break;
            }
            case 2: // upload abort [content]
                if (c.upload != null && c.upload.id == in.u32())
                    c.upload = null;
                break;
            case 5: { // file upload prepare [content][file][page][size][blocks][EncW name]
                long cid = in.u32(), fid = in.u32();
                in.u32();
                long size = in.u32();
                in.u8();
                byte[] name = in.blob();
                boolean ok = c.upload != null && c.upload.id == cid && size > 0;
                if (ok)
                    c.upload.pages.put(fid, new Page(fid, size, name));
                fileResult(c, cid, fid, ok ? 1 : 3);
                break;
            }
            case 12: { // file data [content][file][offset][length][bytes]
                long cid = in.u32(), fid = in.u32();
                in.u32();
                int len = (int) in.u32();
                Page p = c.upload != null && c.upload.id == cid ? c.upload.pages.get(fid) : null;
                if (p == null)
                    return;
                p.data.write(in.b, in.p, Math.min(len, in.left()));
                p.batch++;
                if (p.data.size() == p.size)
                    fileResult(c, cid, fid, 6); // complete
                else if (p.data.size() > p.size)
                    fileResult(c, cid, fid, 3);
                else if (p.batch == UPLOAD_BATCH) {
                    p.batch = 0;
                    fileResult(c, cid, fid, 7); // send the next chunks
                }
                break;
            }
            case 6: { // file upload abort [content][file]
                long cid = in.u32(), fid = in.u32();
                if (c.upload != null && c.upload.id == cid)
                    c.upload.pages.remove(fid);
                break;
            }
            case 3: { // upload complete [content]: listed, and the others are told
                long cid = in.u32();
                Content k = c.upload;
                if (k == null || k.id != cid)
                    return;
                c.upload = null;
                k.pages.values().removeIf(p -> p.data.size() != p.size);
                if (k.pages.isEmpty())
                    return;
                c.room.contents.put(k.id, k);
                log("session " + c.session + ": content " + k.id + " added");
                byte[] add = item(new Pkt.Out(0xCA, 5).u32(0), k).u8(k.breakout).done();
                for (Client o : c.room.clients)
                    if (o != c && o.checked)
                        o.conn.send(add);
                break;
            }
            case 9: { // download request [session][content][file][annotation?][blocks]
                long session = in.u32(), cid = in.u32(), fid = in.u32();
                boolean anno = in.u8() == 1;
                int blocks = (int) in.u32();
                Content k = c.room.contents.get(cid);
                Page p = k == null ? null : k.pages.get(fid);
                c.download = null;
                if (p == null) {
                    downloadResult(c, session, cid, fid, 4); // any other code aborts
                    return;
                }
                byte[] data = (anno ? p.annotation : p.data).toByteArray();
                if (anno && data.length == 0) {
                    downloadResult(c, session, cid, fid, 9); // no annotation
                    return;
                }
                c.conn.send(new Pkt.Out(0xC9, 10).u32(session).u32(cid).u32(fid).u32(1).u32(data.length).done());
                c.download = new Download(session, cid, fid, data, blocks);
                sendBlocks(c);
                break;
            }
            case 10: { // download result from the app [session][content][file][3 = send more]
                in.u32();
                long cid = in.u32(), fid = in.u32();
                Download d = c.download;
                if (in.u32() == 3 && d != null && d.content == cid && d.file == fid)
                    sendBlocks(c);
                break;
            }
            case 11: // download abort
                c.download = null;
                break;
            default: break; // 18 breakout status
        }
    }

    /** Up to `blocks` blocks; after the last one, code 2 (file complete). */
    private void sendBlocks(Client c) {
        Download d = c.download;
        for (int i = 0; i < d.blocks && d.at < d.data.length; i++) {
            int n = Math.min(BLOCK, d.data.length - d.at);
            c.conn.send(new Pkt.Out(0xC9, 12).u32(d.content).u32(d.file).u32(d.at).u32(n)
                    .bytes(d.data, d.at, n).done());
            d.at += n;
        }
        if (d.at >= d.data.length) {
            c.download = null;
            downloadResult(c, d.session, d.content, d.file, 2);
        }
    }

    private static void downloadResult(Client c, long session, long cid, long fid, int code) {
        c.conn.send(new Pkt.Out(0xC9, 10).u32(session).u32(cid).u32(fid).u32(code).done());
    }

    private static void fileResult(Client c, long cid, long fid, int code) {
        c.conn.send(new Pkt.Out(0xC9, 8).u32(c.code).u32(cid).u32(fid).u32(code).done());
    }

    // ------------------------------------------------------------------ 6: annotations

    /** 6/6 [content][file][record length][record: 0x7856341F, WORD n, draw] appended; 6/7 clears. */
    private void annotation(Client c, Pkt.In in, int sub) {
        if (sub != 6 && sub != 7)
            return; // rotate and reporter notices
        Content k = c.room.contents.get(in.u32());
        Page p = k == null ? null : k.pages.get(in.u32());
        if (p == null)
            return;
        if (sub == 7) {
            p.annotation.reset();
            return;
        }
        int len = (int) in.u32();
        if (len > 0 && len <= in.left())
            p.annotation.write(in.b, in.p, len);
    }

}
