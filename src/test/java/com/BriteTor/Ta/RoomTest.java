/*
 * Tests the meeting room after a guest enters through the app's own enter behaviour. One test has
 * the participant list follow a second member joining and leaving, one sends chat both ways
 * through the menu, and one starts the room on a phone with only a rear camera. RoomReconnectTest
 * also uses the static helpers enterRoom, showParticipants, listed and row. row and listed walk
 * the live view tree, so the menu or panel must already be open when they run.
 */
package com.BriteTor.Ta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.BriteTor.Ta.Behaviour.TalkBehaviour;
import com.BriteTor.Ta.Main2.SharePages.RecyclerViewAdapterChat;
import com.BriteTor.Ta.MainSingleton.LauncherParameter;
import com.BriteTor.Ta.MainSingleton.UserManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraManager;

/** The meeting room on the stand-ins: a guest enters room 123456789 through the app's own join flow. */
@RunWith(Device.Runner.class)
public class RoomTest {
    @Rule
    public final StandIns servers = new StandIns();
    private final SecondMember bob = new SecondMember();

    @Before
    public void addCameras() {
        Device.addCameras();
    }

    @After
    public void leave() throws Exception {
        bob.close();
    }

    /** Enters as a guest from the front screen, as JoinMeetingActivity does, and returns the room. */
    static MainActivity enterRoom() {
        Main main = Main.getInstance();
        TUser before = main.getSessionInfo().myInfo; // Main outlives a test: wait for this entry's own record
        Activity front = Device.follow(Device.launch(), 10_000);
        TalkBehaviour.createEnterBehaviour(front)
                .setSessionID("123456789").setEmail("guest@example.com").setAlias("Guest").enter();
        Activity room = Device.follow(front, 10_000);
        // Entering must land in MainActivity; any other screen fails here before the cast.
        assertTrue(room instanceof MainActivity);
        Device.waitFor(() -> main.getSessionInfo().myInfo != null && main.getSessionInfo().myInfo != before, 10_000);
        return (MainActivity) room;
    }

    private void joinBob() throws Exception {
        LauncherParameter launcher = Main.getInstance().getLauncherParam();
        // Returns right after the join handshake; callers wait for Bob to appear themselves.
        bob.join(launcher.dtsIP(), launcher.dtsPort(), launcher.sessionID(), "bob@example.com", "Bob");
    }

    /** Menu > Participants: the list the user sees (MainMenu's panel in main_contents_view_container). */
    static void showParticipants(MainActivity room) {
        // The menu is opened first so the Participants row exists in the view tree for row to
        // find.
        room.findViewById(R.id.main_setting_open).performClick();
        row(room.getWindow().getDecorView(), room.getString(R.string.ids_toolbar_participants)).performClick();
    }

    /** Whether the shown participant list holds name. */
    static boolean listed(MainActivity room, String name) {
        View panel = room.findViewById(R.id.main_contents_view_container);
        // A hidden panel counts as no list, so listed stays false until showParticipants has run.
        ListView list = panel.getVisibility() == View.VISIBLE ? panel.findViewById(R.id.main_participants_list) : null;
        ListAdapter adapter = list == null ? null : list.getAdapter();
        if (adapter == null) return false;
        for (int i = 0; i < adapter.getCount(); i++) {
            // Items that are not TUser are skipped; the display name must match exactly, case
            // included.
            Object user = adapter.getItem(i);
            if (user instanceof TUser && name.equals(((TUser) user).displayName())) return true;
        }
        return false;
    }

    @Test
    public void participantListFollowsSecondMemberJoiningAndLeaving() throws Exception {
        MainActivity room = enterRoom();
        showParticipants(room);
        assertTrue(listed(room, "Guest"));

        joinBob();
        // Both the user record and the shown row are awaited, since the list may update after
        // UserManager does.
        Device.waitFor(() -> UserManager.getInstance().getUser(bob.code) != null && listed(room, "Bob"), 10_000);

        Device.waitFor(TConfig.getInstance()::isParticipateMeeting, 10_000); // on air (7/13): its refresh (18) is past
        bob.close(); // the open list follows the leave (1001)
        Device.waitFor(() -> UserManager.getInstance().getUser(bob.code) == null && !listed(room, "Bob"), 10_000);
        // Only Bob leaves; the guest's own row must remain.
        assertTrue(listed(room, "Guest"));
    }

    @Test
    public void chatGoesBothWaysThroughTheMenu() throws Exception {
        MainActivity room = enterRoom();
        joinBob();
        Device.waitFor(() -> UserManager.getInstance().getUser(bob.code) != null, 10_000);

        room.findViewById(R.id.main_setting_open).performClick();
        View chatRow = row(room.getWindow().getDecorView(), room.getString(R.string.ids_chat_title));
        // The chat row must exist and be enabled while Bob is present.
        assertTrue(chatRow != null && chatRow.isEnabled());
        chatRow.performClick();
        ((EditText) room.findViewById(R.id.main_chat_edit_input)).setText("hello from the room");
        room.findViewById(R.id.main_chat_send).performClick();
        // Bob receives the text as 6/2 and decodes it with his own round key, waiting at most 5
        // seconds.
        assertEquals("hello from the room", bob.nextChat(5_000));

        bob.chat("hi from Bob");
        RecyclerView list = room.findViewById(R.id.main_chat_list);
        java.util.List<MainChatItem> items = ((RecyclerViewAdapterChat) list.getAdapter()).getItems();
        // Two items are expected: the room's own message first and Bob's reply at index 1.
        Device.waitFor(() -> items.size() == 2, 10_000);
        assertEquals("hi from Bob", items.get(1).mszChat);
        assertEquals("Bob", items.get(1).mszName);
    }

    @Test
    public void roomComesUpOnAPhoneWithOnlyTheRearCamera() {
        // The phone has camera "0" (rear) only.
        CameraManager cameras = (CameraManager) Device.app().getSystemService(Context.CAMERA_SERVICE);
        ((ShadowCameraManager) Shadow.extract(cameras)).removeCamera("1");
        MainActivity room = enterRoom();
        assertFalse(room.isFinishing());
        // The rotation reported for the back lens must be 90.
        assertEquals(90, RotationManager.INSTANCE.getCurrentRotation(CameraCharacteristics.LENS_FACING_BACK));
        showParticipants(room);
        assertTrue(listed(room, "Guest"));
    }

    /** The clickable menu row whose title reads text. */
    static View row(View view, String text) {
        // A TextView matches when its text equals text, compared as a CharSequence.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            View v = view;
            while (v != null && !v.hasOnClickListeners()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
            return v;
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth-first over the children; a label with no clickable ancestor yields null,
                // so the search goes on with later siblings.
                View found = row(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
