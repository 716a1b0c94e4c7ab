/*
 * Exercises the room's toolbar and menu controls against the StandIns servers, with a SecondMember
 * in the same session to receive what the room sends. Each test enters either as a guest through
 * TalkBehaviour or as the host through the meeting list, and entered() waits for a new myInfo
 * record. The second member then joins and the test acts. next() takes the second member's next
 * packet of a given command and sub-command, and the test reads its fields after skipping the
 * leading ones. The second member's control() calls push events into the room from the other side:
 * mute all, a time limit, the meeting's end. Main, SessionInfo and TConfig persist from one test
 * to the next. For that reason entry compares against the previous record, and close() resets
 * output mute and video.
 */
package com.BriteTor.Ta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager2.widget.ViewPager2;

import com.BriteTor.Ta.Behaviour.TalkBehaviour;
import com.BriteTor.Ta.MainSingleton.LauncherParameter;
import com.BriteTor.Ta.MainSingleton.SessionInfo;
import com.BriteTor.Ta.MainSingleton.UserManager;
import com.BriteTor.Ta.breakoutPages.FrontMeetingActivity;
import com.BriteTor.Ta.breakoutPages.ListMeetingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.meeting.MeetingTimes;

/** The room's controls (mic, speaker, participation, camera, mute all, audio only, videos) and leaving, with a second member on the stand-ins. */
@RunWith(Device.Runner.class)
@Config(qualifiers = "w411dp-h1600dp") // a tall screen, so the meeting list shows its rows
public class RoomControlsTest {
    @Rule
    public final StandIns servers = new StandIns();
    /**
     * Closed after every test in close(), so a test that fails midway still drops the second
     * connection.
     */
    private final SecondMember bob = new SecondMember();
    /**
     * Read once at construction, and since Main persists across tests, every lambda below polls
     * this one SessionInfo object.
     */
    private final SessionInfo session = Main.getInstance().getSessionInfo();

    @Before
    public void addCameras() {
        Device.addCameras();
    }

    @After
    public void close() throws Exception {
        bob.close();
        TConfig.getInstance().setOutputMute(false); // TConfig outlives a test
        TConfig.getInstance().setVideoEnabled(true);
    }

    /** A guest enters meeting 123456789 from the front screen, as JoinMeetingActivity does. */
    private MainActivity guestRoom() {
        return guestRoom("123456789");
    }

    private MainActivity guestRoom(String meeting) {
        // Launches the app and follows it for up to 10 s to the front screen, where the enter
        // behaviour is started.
        Activity front = Device.follow(Device.launch(), 10_000);
        TalkBehaviour.createEnterBehaviour(front).setSessionID(meeting).setEmail("guest@example.com").setAlias("Guest").enter();
        return entered(front);
    }

    /** The host logs in and enters room 123456789 from the meeting list. */
    private MainActivity hostRoom() {
        Activity front = PortalLoginTest.logIn("host@example.com", "host1234");
        PortalLoginTest.click(front, R.id.meetingFront_goListButton);
        Activity list = Device.follow(front, 5_000);
        ViewGroup rows = list.findViewById(R.id.sessions);
        // A one-element array lets the polling lambda hand back the row it found, since a local
        // captured by a lambda must be effectively final.
        View[] row = new View[1];
        Device.waitFor(() -> {
            // Rescans the whole list on each poll because rows appear only once the meeting list
            // has loaded; among several matching rows the last one wins.
            for (int i = 0; i < rows.getChildCount(); i++)
                if (((TextView) rows.getChildAt(i).findViewById(R.id.sessionCode)).getText().toString().contains("123456789")) row[0] = rows.getChildAt(i);
            return row[0] != null;
        }, 10_000);
        assertTrue(row[0].findViewById(R.id.doEnterSession).performClick());
        MainActivity room = entered(list);
        // Returns only after session.enableShareControl(0) reports true, so the host's tests start
        // from that state.
        Device.waitFor(() -> session.enableShareControl(0), 10_000);
        return room;
    }

    private MainActivity entered(Activity from) {
        TUser before = session.myInfo; // Main outlives a test: wait for this entry's own record
        Activity room = Device.follow(PortalJoinTest.mainStartedBy(from));
        Device.waitFor(() -> session.myInfo != null && session.myInfo != before, 10_000);
        return (MainActivity) room;
    }

    private void joinBob() throws Exception {
        LauncherParameter launcher = Main.getInstance().getLauncherParam();
        // The second member joins with the DTS address, port and session id this room was launched
        // with, so both land in the same session; the wait ends once UserManager knows its code.
        bob.join(launcher.dtsIP(), launcher.dtsPort(), launcher.sessionID(), "bob@example.com", "Bob");
        Device.waitFor(() -> UserManager.getInstance().getUser(bob.code) != null, 10_000);
    }

    private static void menu(MainActivity room, int title) {
        // Opens the room's menu, then finds the menu row by its visible title text and clicks it.
        room.findViewById(R.id.main_setting_open).performClick();
        RoomTest.row(room.getWindow().getDecorView(), room.getString(title)).performClick();
    }

    /** The widget id in the settings row titled title. */
    private static View setting(View view, String title, int id) {
        // Depth-first search for the first TextView whose text equals title; from it, the loop
        // climbs parents until one contains id, so the label and the widget need only share a
        // nearest common ancestor.
        if (view instanceof TextView && title.contentEquals(((TextView) view).getText())) {
            View v = view;
            while (v.findViewById(id) == null) v = (View) v.getParent();
            return v.findViewById(id);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = setting(((ViewGroup) view).getChildAt(i), title, id);
                if (found != null) return found;
            }
        // Null when no TextView in this subtree carries the title.
        return null;
    }

    private static AlertDialog leaveDialog(MainActivity room) {
        menu(room, R.string.ids_toolbar_end);
        // Waits until the newest dialog is an AlertDialog and is showing, so an earlier dialog is
        // never returned.
        Device.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 5_000);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The next cmd/sub packet the second member got, once the room's posted work (dialog clicks) ran. */
    private TPacket next(int cmd, int sub) throws Exception {
        // The condition is already true and the time budget is zero, so this returns after
        // whatever Device.waitFor does before its first check.
        Device.waitFor(() -> true, 0);
        return bob.next(cmd, sub);
    }

    private long myCode() {
        return session.myCode();
    }

    @Test
    public void hostsTogglesReachTheOtherMember() throws Exception {
        MainActivity room = hostRoom();
        joinBob();
        TConfig config = TConfig.getInstance();

        room.findViewById(R.id.main_toolbar_mic_mute).performClick(); // 6/29 [to][from][user][mute]
        // skipRead(8) passes the four-byte to and from fields; the user field must be this member
        // and the mute byte 1.
        TPacket p = next(6, 29); p.skipRead(8);
        assertEquals(myCode(), p.readDWORD());
        assertEquals(1, p.readByte());
        assertTrue(session.myInfo.micMute());

        // Speaker mute only changes local output, so the check is on TConfig and no packet is
        // read.
        room.findViewById(R.id.main_toolbar_speaker_mute).performClick();
        assertTrue(config.isOutputMute());

        Device.waitFor(config::isParticipateMeeting, 10_000); // on air by the server's camera auto-start (7/13)
        room.findViewById(R.id.main_toolbar_video_on_off).performClick(); // 7/15 [0][user][0][video]
        // Skips the leading zero field, reads the user, skips the second zero field, and the video
        // byte 0 means turned off.
        p = next(7, 15); p.skipRead(4);
        assertEquals(myCode(), p.readDWORD()); p.skipRead(4);
        assertEquals(0, p.readByte());
        Device.waitFor(() -> !config.isVideoEnabled(), 5_000);

        room.findViewById(R.id.main_toolbar_meeting_on_off).performClick(); // off air: 7/8 [0][user]
        p = next(7, 8); p.skipRead(4);
        assertEquals(myCode(), p.readDWORD());
        Device.waitFor(() -> !config.isParticipateMeeting(), 5_000);

        menu(room, R.string.ids_toolbar_mute_all); // 5/6 [session][from][on]
        // Skips the session and sender fields; the on byte must be 1.
        p = next(5, 6); p.skipRead(8);
        assertEquals(1, p.readByte());
        assertTrue(session.micMuteAll);

        bob.cameraOn(); // alone on air: the first slot of the layout's 2 x 2 grid (at most 4 videos)
        TUser b = UserManager.getInstance().getUser(bob.code);
        // 320 is half of the 640-wide area used below, the width of one cell in a 2 x 2 grid.
        Device.waitFor(() -> b.getVideoPos() != null && b.getVideoPos().width() == 320, 5_000);

        menu(room, R.string.ids_toolbar_setting);
        // The spinner is found inside the contents container by the title of its settings row, not
        // by a unique id.
        Spinner videos = (Spinner) setting(room.findViewById(R.id.main_contents_view_container), room.getString(R.string.ids_setting_panel_max_video_number), R.id.setting_menu_spinner);
        Device.waitFor(() -> videos.getAdapter() != null, 5_000);
        videos.setSelection(2); // "9" videos: 7/0xA4 [session][from][layout][doc][video][quality]
        // Skips nine bytes to reach the video-count byte, which must carry the chosen 9.
        p = next(7, 0xA4); p.skipRead(9);
        assertEquals(9, p.readByte());
        Device.waitFor(() -> session.maxVideoNumberVideo == 9, 5_000);
        // With nine videos the cell width becomes 640 / 3, which is 213 by integer division.
        Device.waitFor(() -> b.getVideoPos().width() == 640 / 3, 5_000); // the layout again: a 3 x 3 grid

        // Clicks the audio-only switch, found by its row title the same way as the spinner.
        setting(room.findViewById(R.id.main_contents_view_container), room.getString(R.string.ids_setting_voice_only), R.id.main_setting_switch_entry).performClick();
        p = next(5, 1); p.skipRead(8); // 5/1 [session][from][on]
        assertEquals(1, p.readByte());
        assertEquals(View.VISIBLE, room.findViewById(R.id.main_audio_panel_container).getVisibility());
        ViewPager2 tabs = room.findViewById(R.id.main_tabs_page);
        Device.waitFor(() -> tabs.getCurrentItem() == 0, 2_000); // the tabs stay on the home page
    }

    @Test
    public void leavingByTheMenuReturnsToTheFrontScreen() throws Exception {
        MainActivity room = guestRoom();
        joinBob();
        // Taken before leaving, because the session's own record is replaced when the room is
        // left.
        long me = myCode();

        AlertDialog dialog = leaveDialog(room);
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility() == View.VISIBLE); // ending for all is the host's
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Skips the zero and session fields; the user field must be the member who left.
        TPacket p = next(3, 12); p.skipRead(8); // 3/12 [0][session][user]
        assertEquals(me, p.readDWORD());
        assertTrue(Device.follow(room, 10_000) instanceof FrontMeetingActivity);
        // Leaving clears every user UserManager knew, the second member included.
        assertTrue(UserManager.getInstance().mUserMap.isEmpty());
    }

    @Test
    public void hostSeesTheTimeLeftAndEndsTheMeetingForAll() throws Exception {
        MainActivity room = hostRoom();
        joinBob();
        long me = myCode();
        TextView timeLeft = room.findViewById(R.id.main_time_left);
        assertEquals("", timeLeft.getText().toString()); // 46 at entry: no time limit

        bob.control(11, 90, true); // conference time: 90 s left (47)
        // The pattern accepts 01:20 to 01:39, that is 80 to 99 s, so 90 s passes while the display
        // counts down by a few seconds.
        Device.waitFor(() -> timeLeft.getText().toString().matches("01:[23]\\d"), 5_000);
        bob.control(11, 0, true);
        // A limit of 0 clears the display rather than showing 00:00.
        Device.waitFor(() -> timeLeft.getText().length() == 0, 5_000);

        // The neutral button, absent for the guest in the test above, ends the meeting for all.
        leaveDialog(room).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // After the session field come the sender, which must be this host, and the close byte,
        // which must be 1.
        TPacket p = next(5, 7); p.skipRead(4); // 5/7 [session][from][close]
        assertEquals(me, p.readDWORD());
        assertEquals(1, p.readByte());
        assertTrue(Device.follow(room, 10_000) instanceof ListMeetingActivity); // 49: back where the room came from
    }

    @Test
    public void timeLimitedMeetingEndsForAllAtItsEnd() throws Exception {
        // Element 1 is taken as the end time in milliseconds, since it is compared with
        // System.currentTimeMillis below.
        long end = MeetingTimes.get(5008)[1]; // the seed's meeting of 40 s from the portal's start, time-limited
        // Sleeps until 25 s before the end; for a 40 s meeting that is 15 s after its start, and
        // Math.max keeps the sleep at 0 when that moment has passed.
        Thread.sleep(Math.max(0, end - 25_000 - System.currentTimeMillis())); // entered 15 s late
        MainActivity room = guestRoom("891234567");
        joinBob();
        TextView timeLeft = room.findViewById(R.id.main_time_left);
        Device.waitFor(() -> { // 5/11 after the setup (47): the seconds left to the end, not the meeting's length (46)
            String left = timeLeft.getText().toString();
            // The seconds shown must be within 2 of the real time to the end: with 24.6 s left,
            // 00:24 passes while 00:40, the meeting's length, fails.
            return left.matches("00:\\d\\d") && Math.abs(Integer.parseInt(left.substring(3)) - (end - System.currentTimeMillis()) / 1000.0) <= 2;
        }, 5_000);
        // 45 s is longer than the roughly 25 s left, so the wait covers the meeting's end.
        assertTrue(Device.follow(room, 45_000) instanceof FrontMeetingActivity); // 5/7 from the DTS, as the host's end for all (45)
        assertTrue(ShadowToast.showedToast(room.getString(R.string.ids_leave_0006)));
        // Skips the session and sender fields before the close byte.
        TPacket p = next(5, 7); p.skipRead(8); // Bob too: [session][from][close]
        assertEquals(1, p.readByte());
    }

    @Test
    public void memberIsForcedOutWhenTheMeetingIsEnded() throws Exception {
        MainActivity room = guestRoom();
        joinBob();
        bob.control(6, 1, false); // the host mutes all (42)
        // The room shows muted once the mute-all event arrives, and records it as mute-all.
        Device.waitFor(() -> session.myInfo.micMute(), 5_000);
        assertTrue(session.myInfo.getMicMuteAll());
        room.findViewById(R.id.main_toolbar_mic_mute).performClick(); // the mic button can't undo it
        // Clicking the mic while mute-all holds leaves it muted.
        assertTrue(session.myInfo.micMute());
        bob.control(14, 1, false); // until the host lets members unmute (5/14)
        Device.waitFor(() -> session.allowMicUnMute, 5_000);
        room.findViewById(R.id.main_toolbar_mic_mute).performClick();
        // After the allow-unmute event the same click does unmute.
        assertFalse(session.myInfo.micMute());

        bob.control(7, 1, false); // the host ends the meeting (45)
        // The end from the other side sends this member back to the front screen with the leave
        // message.
        assertTrue(Device.follow(room, 10_000) instanceof FrontMeetingActivity);
        assertTrue(ShadowToast.showedToast(room.getString(R.string.ids_leave_0006)));
    }
}
