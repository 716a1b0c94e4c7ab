/*
 * Drives the app through shared content while a second member, Bob, talks to the same DTS and CSS
 * servers as the room's host. Each test starts in `enter`, which launches the app, joins as Guest
 * and waits until Bob is present and is the moderator. Most steps act on the room's views and then
 * read the next packet Bob receives with `bob.next`, checking its fields at fixed offsets. Helpers
 * build on one another: `shareList` finds and selects a content's page row, and `present` opens
 * that row and waits until the Share tab shows it. `stroke` and `assertDraw` pair a touch gesture
 * with the draw packet it causes.
 */
package com.BriteTor.Ta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.BriteTor.Ta.Behaviour.TalkBehaviour;
import com.BriteTor.Ta.MainSingleton.LauncherParameter;
import com.BriteTor.Ta.MainSingleton.SharingManager;
import com.BriteTor.Ta.MainSingleton.UserManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Shared content on the stand-ins: sharing, presenting and drawing, with Bob (SecondMember, DTS and CSS) as the other member and host. */
@RunWith(Device.Runner.class)
public class ContentShareTest {
    @Rule
    public final StandIns servers = new StandIns();
    /**
     * Bob is a fresh member for each test; `leave` closes his links so the next test can join its
     * own Bob.
     */
    private final SecondMember bob = new SecondMember();
    private MainActivity room;
    private LauncherParameter launcher;

    /**
     * Each wait here is bounded (10 s), so a join that never completes fails the test instead of
     * hanging it.
     */
    @Before
    public void enter() throws Exception {
        Device.addCameras();
        Main main = Main.getInstance();
        // The session info belongs to a singleton that outlives a single test, so the current
        // `myInfo` is kept here. The wait below then ends only on a `myInfo` set by this test's
        // entry.
        TUser before = main.getSessionInfo().myInfo;
        // Follows the launch activity to whatever screen it starts, where the enter form is filled
        // in.
        Activity front = Device.follow(Device.launch(), 10_000);
        TalkBehaviour.createEnterBehaviour(front)
                .setSessionID("123456789").setEmail("guest@example.com").setAlias("Guest").enter();
        room = (MainActivity) Device.follow(front, 10_000);
        Device.waitFor(() -> main.getSessionInfo().myInfo != null && main.getSessionInfo().myInfo != before, 10_000);
        launcher = main.getLauncherParam();
        bob.userFunc = -1; // the meeting's host: moderator
        bob.join(launcher.dtsIP(), launcher.dtsPort(), launcher.sessionID(), "bob@example.com", "Bob");
        bob.joinCss(launcher.cssIP(), launcher.cssPort());
        // Bob's join is not synchronous with the app: the wait needs both his user record and the
        // moderator code to arrive.
        Device.waitFor(() -> UserManager.getInstance().getUser(bob.code) != null && main.getSessionInfo().moderator() == bob.code, 10_000);
    }

    @After
    public void leave() throws Exception {
        bob.close();
    }

    private long myCode() {
        return Main.getInstance().getSessionInfo().myCode();
    }

    /** Bob makes the guest the presenter, who may share. */
    private void becomePresenter() throws Exception {
        // Authority 2 is sent for the guest's code. Sharing is only attempted after the app
        // reports sharing allowed, so the menu actions below are not refused.
        bob.grantAuthority(2, myCode());
        Device.waitFor(() -> Main.getInstance().getSessionInfo().enableShareAllow(), 5_000);
    }

    private void menu(int title) {
        // Opens the setting menu and then clicks the row whose text equals the title string, so
        // `title` must be a string resource shown in that menu.
        room.findViewById(R.id.main_setting_open).performClick();
        RoomTest.row(room.getWindow().getDecorView(), room.getString(title)).performClick();
    }

    /** The content the CSS tells Bob of (0xCA/5 [0][0][content][type]...), checked for its type. */
    private long added(int type) throws Exception {
        // The first two DWORDs are skipped to reach the content id. The byte after it must match
        // the expected type, for example 1 for a whiteboard, 4 for an image and 5 for a web page
        // in the tests below.
        TPacket add = bob.next(0xCA, 5);
        add.skipRead(8);
        long cid = add.readDWORD();
        assertEquals(type, add.readByte());
        return cid;
    }

    private static ContentInfo content(long cid) {
        return SharingManager.getInstance().getContentManager().getContentByID(cid);
    }

    private TFXWhiteBoardView board() {
        return room.findViewById(R.id.main2ShareEventPage_itemWhiteBoard);
    }

    /** The Share tab shows the content's page: whiteboard and image in TFXWhiteBoardView, web page in the WebView. */
    private void waitShown(long cid) {
        // Content type 5 is shown in the WebView. Every other type must be in the whiteboard view,
        // and that view must also be bound to this content id, so an older board still visible
        // does not satisfy the wait.
        Device.waitFor(() -> {
            WebView web = room.findViewById(R.id.main2ShareEventPage_itemWeb);
            TFXWhiteBoardView board = board();
            return content(cid) != null && (content(cid).contentType() == 5
                    ? web != null && web.getVisibility() == View.VISIBLE
                    : board != null && board.getVisibility() == View.VISIBLE && board.contentID() == cid);
        }, 10_000);
    }

    /** The page bitmap the whiteboard view loaded. */
    private static Bitmap page(TFXWhiteBoardView board) throws Exception {
        // Reads the view's private field by reflection, so the test breaks if that field is
        // renamed.
        java.lang.reflect.Field bitmap = TFXWhiteBoardView.class.getDeclaredField("contentBitmap_");
        bitmap.setAccessible(true);
        return (Bitmap) bitmap.get(board);
    }

    /** Opens the share list and selects the row of the content's page (under the content's section), as the presenter does before open or delete. */
    private View shareList(long cid, long fid) {
        menu(R.string.ids_share_list_title);
        RecyclerView list = room.findViewById(R.id.main_share_recycler_view);
        String name = content(cid).getFileByID(fid).displayName();
        // A one-element array lets the lambda below record the found row.
        View[] row = new View[1];
        list.scrollToPosition(0);
        Device.waitFor(() -> {
            // Only the rows currently laid out are children, so each poll scans them and stops at
            // the first title equal to the page's display name.
            for (int i = 0; i < list.getChildCount() && row[0] == null; i++) {
                TextView title = list.getChildAt(i).findViewById(R.id.main_share_list_item_title);
                if (title != null && name.contentEquals(title.getText())) row[0] = list.getChildAt(i);
            }
            // Each failed poll scrolls 40 px further. A row beyond the 5 s of scrolling fails the
            // wait.
            if (row[0] == null) list.scrollBy(0, 40); // scrolls down to it
            return row[0] != null;
        }, 5_000);
        if (!row[0].isSelected()) row[0].performClick(); // a tap on the selected row unselects it
        assertEquals(View.VISIBLE, room.findViewById(R.id.main_share_list_selected_layout).getVisibility());
        return list;
    }

    private View shareList(long cid) {
        // Uses the content's first file, which is the only page of a whiteboard or image.
        return shareList(cid, content(cid).getFileByIndex(0).fileID());
    }

    /** Opens the page from the share list: Bob is told to show it (6/9 [0][me][content][file]) and the Share tab shows it. */
    private void present(long cid, long fid) throws Exception {
        shareList(cid, fid);
        room.findViewById(R.id.main_share_list_selected_open).performClick();
        // 6/9 is the show-page packet. Its first two DWORDs (0 and the sender) are skipped, then
        // the content id and file id are checked.
        TPacket open = bob.next(6, 9);
        open.skipRead(8);
        assertEquals(cid, open.readDWORD());
        assertEquals(fid, open.readDWORD());
        waitShown(cid);
        // The board may first show the content at another page, so the wait lasts until the file
        // id matches.
        Device.waitFor(() -> board().fileID() == fid, 5_000);
    }

    /** A small PNG behind a content Uri, as a gallery app hands one over. */
    public static class Photos extends ContentProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static byte[] png(int color) {
        // A 64 x 48 image of one colour, compressed losslessly, gives each test PNG bytes it can
        // share or compare.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void aLargeTurnedPhotoIsScaledByItsOwnWidth() throws Exception {
        // 2600 x 2100 is above the 5 M pixel the board scales to: 2496 x 2016, then Exif turns it a quarter
        File photo = new File(Device.app().getCacheDir(), "turned.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // RGB_565 halves the memory of this large test bitmap; only its size matters here.
            Bitmap.createBitmap(2600, 2100, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        RescaledBitmapParam p = Functions.loadRescaledImageFile(photo.getPath());
        // A quarter turn swaps the sides, so the scaled 2496 x 2016 image ends up 2016 wide. The
        // rate is taken from the width before turning: 2600 / 2496 ≈ 1.0417.
        assertEquals(2016, p.mBitmap.getWidth());
        assertEquals(2600.0 / 2496, p.dbRescaledRate, 1e-3);
    }

    @Test
    public void sharedWhiteboardImageAndWebPageAreListedForOthersAndGoWhenRemovedOrClosed() throws Exception {
        becomePresenter();

        menu(R.string.ids_share_menu_whiteboard);
        long board = added(1);
        waitShown(board);

        File photo = new File(room.getCacheDir(), "photo.png");
        Files.write(photo.toPath(), png(Color.BLUE));
        // Registers `Photos` under the authority used by the Uri handed back below.
        Robolectric.setupContentProvider(Photos.class, "test.photos");
        menu(R.string.ids_share_menu_image);
        Intent[] started = new Intent[1];
        // The image menu starts a picker. Activities other than a GET_CONTENT one are consumed and
        // skipped until it appears.
        Device.waitFor(() -> (started[0] = shadowOf(room).getNextStartedActivity()) != null && Intent.ACTION_GET_CONTENT.equals(started[0].getAction()), 5_000);
        Intent pick = started[0];
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Answers the picker as a gallery would, with the content Uri of the file written above.
        shadowOf(room).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://test.photos/photo.png")));
        long image = added(4);
        waitShown(image);

        menu(R.string.ids_share_menu_url);
        Device.waitFor(() -> room.findViewById(R.id.mainEventPages_webTabItem_searchEditText) != null, 5_000);
        ((EditText) room.findViewById(R.id.mainEventPages_webTabItem_searchEditText)).setText("https://example.com/docs");
        room.findViewById(R.id.mainEventPages_webTabItem_actionIcon).performClick();
        room.findViewById(R.id.mainEventPages_webTabItem_navigationBar_doShare).performClick();
        long web = added(5);
        waitShown(web);
        assertEquals("https://example.com/docs", shadowOf((WebView) room.findViewById(R.id.main2ShareEventPage_itemWeb)).getLastLoadedUrl());

        View list = shareList(board);
        RecyclerView recycler = (RecyclerView) list;
        // Three contents give three sections and three page rows.
        assertEquals(6, recycler.getAdapter().getItemCount()); // a section and a page row each
        room.findViewById(R.id.main_share_list_selected_delete).performClick();
        // The 0xCA/6 update Bob receives names the content after the two skipped DWORDs. It then
        // holds two skipped bytes and a byte that is 1 when the content is deleted.
        TPacket update = bob.next(0xCA, 6);
        update.skipRead(8);
        assertEquals(board, update.readDWORD());
        update.skipRead(2);
        assertEquals(1, update.readByte()); // deleted
        // Removing the whiteboard takes away its section and its page row: 6 − 2 = 4. The content
        // stays known but is marked deleted.
        Device.waitFor(() -> recycler.getAdapter().getItemCount() == 4 && content(board).isDel(), 5_000);

        menu(R.string.ids_share_menu_close);
        // The close packet's first DWORD is skipped, and the next must be the guest's code.
        TPacket close = bob.next(6, 5);
        close.skipRead(4);
        assertEquals(myCode(), close.readDWORD());
        // After closing, neither the web view nor the board may remain visible.
        Device.waitFor(() -> room.findViewById(R.id.main2ShareEventPage_itemWeb).getVisibility() != View.VISIBLE
                && board().getVisibility() != View.VISIBLE, 5_000);
    }

    @Test
    public void presentedPagesAreDownloadedAndShownByEveryMemberPageByPage() throws Exception {
        becomePresenter();
        menu(R.string.ids_share_menu_whiteboard);
        long board = added(1);
        waitShown(board);
        long page = content(board).fileID();
        present(board, page);
        // The page file the guest holds locally must match, byte for byte, what Bob downloads for
        // it from the server.
        assertArrayEquals(Files.readAllBytes(Paths.get(ContentManager.getContentFilePath(board, page, false))), bob.download(board, page, false));

        // Bob shares a three-page deck of type 7. His own show-page packet is consumed next, so
        // later `present` calls read the guest's packets.
        long deck = bob.share(launcher.cssIP(), launcher.cssPort(), launcher.sessionID(), 7, "Deck", png(Color.RED), png(Color.GREEN), png(Color.BLUE));
        bob.next(6, 9);
        waitShown(deck);
        // The whiteboard view shows the deck only once it has downloaded a page and loaded it into
        // its bitmap.
        assertTrue(page(board()) != null); // the downloaded page loaded
        present(deck, 2);
        // Three DWORDs are skipped ([0][me][content]) to read the file, which must be page 2, the
        // one shown. The `assertThrows` below checks that no second 6/9 arrives within 300 ms.
        room.findViewById(R.id.main2ShareEventPage_navigationBar_doFocus).performClick(); // presents the page shown, once
        TPacket again = bob.next(6, 9);
        again.skipRead(12);
        assertEquals(2, again.readDWORD());
        assertThrows(AssertionError.class, () -> bob.expect(6, 9, 300));
        present(deck, 3);

        // Writes a web-share file for the address. Bob uploads its bytes as a type-5 content, and
        // the guest's WebView must load that address.
        String tfw = TFXWebURL.makeWebShareFile("Docs", "https://example.com/docs");
        long web = bob.share(launcher.cssIP(), launcher.cssPort(), launcher.sessionID(), 5, "Docs", Files.readAllBytes(Paths.get(tfw)));
        bob.next(6, 9);
        waitShown(web);
        assertEquals("https://example.com/docs", shadowOf((WebView) room.findViewById(R.id.main2ShareEventPage_itemWeb)).getLastLoadedUrl());
        // Going back to the first whiteboard page checks that a content presented earlier can be
        // presented again.
        present(board, page);
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Touches are sent straight to the whiteboard view with the same down and event time; only
        // the action and position vary.
        board().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** A pen stroke on the Share tab's whiteboard. */
    private void stroke() {
        // One down, three moves of 20 px each way and one up: a diagonal from (100,100) to
        // (160,160).
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        for (int i = 1; i <= 3; i++) touch(MotionEvent.ACTION_MOVE, 100 + 20 * i, 100 + 20 * i);
        touch(MotionEvent.ACTION_UP, 160, 160);
    }

    /** Draw data Bob got (6/6 [0][sender][content][file][show][WORD option, big-endian][COLORREF]...): content, type, thickness, colour. */
    private void assertDraw(long cid, int type, int thickness, int colorRef) throws Exception {
        TPacket draw = bob.next(6, 6);
        // Skips the leading DWORD, checks the sender and content, then skips five bytes (the file
        // DWORD and the show byte) to reach the option word.
        draw.skipRead(4);
        assertEquals(myCode(), draw.readDWORD());
        assertEquals(cid, draw.readDWORD());
        draw.skipRead(5);
        // The option word is read big-endian. Its top 4 bits hold the type and bits 3–8 the
        // thickness; for example, 0x1010 gives 0x1010 >>> 12 = 1 and (0x1010 >> 3) & 0x3F = 0x202
        // & 0x3F = 2.
        int option = draw.readWORDReverse();
        assertEquals(type, option >>> 12);
        assertEquals(thickness, (option >> 3) & 0x3F);
        assertEquals(colorRef, draw.readDWORD());
    }

    private static TFDraw curve() {
        // Builds the draw that Bob sends: a curve between two points made through the factory's
        // type 1.
        TFDrawCurve curve = (TFDrawCurve) TFDrawFactory.createDraw(1, Color.BLUE, 2, false);
        curve.addPoint(new Point(10, 10));
        curve.addPoint(new Point(40, 30));
        return curve;
    }

    /** Records in an annotation file: [0x7856341F][WORD size][draw] each. */
    private static int records(byte[] tfa) {
        int n = 0;
        // Each record has a 6-byte header with a little-endian size at bytes 4–5, and the next
        // record starts after that size; a size of 0x10 0x00 moves from 0 to 22. Counting stops
        // when fewer than 6 bytes remain, and null counts as 0.
        for (int at = 0; tfa != null && at + 6 <= tfa.length; at += 6 + (tfa[at + 4] & 0xFF | (tfa[at + 5] & 0xFF) << 8)) n++;
        return n;
    }

    @Test
    public void drawingAfterPermissionReachesOthersAndTheModeratorsStrokesAreKeptOnTheServer() throws Exception {
        long image = bob.share(launcher.cssIP(), launcher.cssPort(), launcher.sessionID(), 4, "Photo", png(Color.WHITE));
        bob.next(6, 9);
        // The share is also announced to Bob over his CSS link, with the same id as his share
        // returned.
        assertEquals(image, added(4)); // on Bob's own CSS link too
        waitShown(image);

        View open = room.findViewById(R.id.main2ShareEventPage_drawBar_doOpen);
        // Without draw permission, this tap asks for it. Confirming the dialog sends the request
        // that Bob reads next.
        open.performClick();
        AlertDialog request = (AlertDialog) ShadowDialog.getLatestDialog();
        request.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.waitFor(() -> !request.isShowing(), 5_000);
        long[] ask = bob.nextCallPermission(5_000);
        // The request names the guest's code and carries the value 4.
        assertEquals(myCode(), ask[0]);
        assertEquals(4, ask[1]);
        bob.drawEnable(myCode(), true);
        Device.waitFor(() -> Main.getInstance().getSessionInfo().isDrawableUser(), 5_000);
        // Once permission is granted, the same button opens the draw bar, which shows its close
        // button.
        open.performClick();
        assertEquals(View.VISIBLE, room.findViewById(R.id.main2ShareEventPage_drawBar_doClose).getVisibility());

        stroke();
        assertDraw(image, 1, 2, 0x0000FF); // pen, red, thin
        room.findViewById(R.id.main2ShareEventPage_drawBar_colorGreen).performClick();
        room.findViewById(R.id.main2ShareEventPage_drawBar_thick6).performClick();
        stroke();
        assertDraw(image, 1, 6, 0x00FF00);
        // Switches the draw method to the pointer; the second click on the same button below
        // switches it back.
        room.findViewById(R.id.main2ShareEventPage_drawBar_method).performClick();
        touch(MotionEvent.ACTION_DOWN, 120, 120);
        touch(MotionEvent.ACTION_UP, 120, 120);
        // The pointer is sent with content 0 and does not add to the board's annotations, so only
        // the two pen strokes remain.
        assertDraw(0, 6, 1, 0x00FF00); // the pointer (a hand is always 1 thick): shown live, kept nowhere
        room.findViewById(R.id.main2ShareEventPage_drawBar_method).performClick();
        assertEquals(2, board().annotations_.size());

        bob.draw(image, 1, curve());
        Device.waitFor(() -> board().annotations_.size() == 3, 5_000);
        // Erase-all sends a 6/7 packet to Bob and empties the board at once.
        room.findViewById(R.id.main2ShareEventPage_drawBar_eraseAll).performClick();
        bob.next(6, 7);
        assertEquals(0, board().annotations_.size());
        bob.draw(image, 1, curve());
        Device.waitFor(() -> board().annotations_.size() == 1, 5_000);
        // Bob's draw with content 0 and no draw empties the board here. The server file then holds
        // no records either.
        bob.draw(0, 0, null);
        Device.waitFor(() -> board().annotations_.isEmpty(), 5_000);
        assertEquals(0, records(bob.download(image, 1, true)));
        bob.drawEnable(myCode(), false); // taken away (24): the draw bar closes and strokes stay here
        Device.waitFor(() -> room.findViewById(R.id.main2ShareEventPage_drawBar_doClose).getVisibility() != View.VISIBLE, 5_000);
        stroke();
        // With permission taken away, a stroke sends no draw within 300 ms.
        assertThrows(AssertionError.class, () -> bob.expect(6, 6, 300));

        bob.grantAuthority(1, myCode()); // the guest becomes the moderator
        Device.waitFor(() -> Main.getInstance().getSessionInfo().isSupremacyUser(), 5_000);
        open.performClick();
        stroke();
        bob.next(6, 6);
        bob.draw(image, 1, curve());
        Device.waitFor(() -> board().annotations_.size() == 2, 5_000);
        // Polls the server's annotation file until it holds the guest's stroke and Bob's curve.
        // The `assertTrue` in the loop fails the test after 5 s.
        long end = System.currentTimeMillis() + 5_000;
        while (records(bob.download(image, 1, true)) != 2) assertTrue(System.currentTimeMillis() < end);

        // Opening another content and then reopening the image shows that its two annotations are
        // loaded again and not lost when the board changes.
        menu(R.string.ids_share_menu_whiteboard);
        long board = added(1);
        waitShown(board);
        shareList(image);
        room.findViewById(R.id.main_share_list_selected_open).performClick();
        waitShown(image);
        assertEquals(2, board().annotations_.size());

        bob.deleteContent(image, 4, "Photo"); // its owner deletes it (44): it goes from the screen too
        Device.waitFor(() -> board().getVisibility() != View.VISIBLE, 5_000);
    }
}
