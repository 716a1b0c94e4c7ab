package com.BriteTor.Ta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.BriteTor.Ta.Behaviour.TalkBehaviour;
import com.BriteTor.Ta.MainSingleton.DialogManager;
import com.BriteTor.Ta.MainSingleton.LauncherParameter;
import com.BriteTor.Ta.MainSingleton.UserManager;
import com.BriteTor.Ta.breakoutPages.FrontMeetingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The room's connection to the meeting servers: reconnecting after a drop, breakout rooms and the exam. */
@RunWith(Device.Runner.class)
public class RoomReconnectTest {
    @Rule
    public final StandIns servers = new StandIns();
    private final SecondMember bob = new SecondMember();
    private final Main main = Main.getInstance();

    @Before
    public void addCameras() {
        Device.addCameras();
    }

    @After
    public void leave() throws Exception {
        bob.close();
    }

    /** Enters a meeting from the front screen (as a guest, or as the member logged in there) and waits for the registration. */
    private MainActivity enter(Activity front, String room, String email, String alias) {
        // Main outlives a test, so the record held before entering is kept to tell this entry's
        // registration apart.
        TUser before = main.getSessionInfo().myInfo;
        TalkBehaviour.createEnterBehaviour(front).setSessionID(room).setEmail(email).setAlias(alias).enter();
        MainActivity meeting = (MainActivity) Device.follow(front, 10_000);
        // Compared by identity: it passes only once a new, non-null myInfo has replaced the
        // captured one.
        Device.waitFor(() -> main.getSessionInfo().myInfo != before && main.getSessionInfo().myInfo != null, 10_000);
        return meeting;
    }

    private void joinBob(int userFunc, String id, String name) throws Exception {
        LauncherParameter p = main.getLauncherParam();
        bob.userFunc = userFunc;
        bob.join(p.dtsIP(), p.dtsPort(), p.sessionID(), id, name);
        // Returns only once the room's UserManager holds Bob's code, so later steps can count on
        // him being known.
        Device.waitFor(() -> UserManager.getInstance().getUser(bob.code) != null, 10_000);
    }

    private static int connectStatus() {
        try {
            // connectStatus_ is private to Main, so it is read by reflection on every poll of the
            // waits that call this helper.
            java.lang.reflect.Field field = Main.class.getDeclaredField("connectStatus_");
            field.setAccessible(true);
            return field.getInt(Main.getInstance());
        } catch (ReflectiveOperationException e) {
            // A missing or renamed field fails the test at once instead of leaving the wait to
            // time out.
            throw new AssertionError(e);
        }
    }

    private static String waitMessage() {
        DialogManager dialogs = DialogManager.getInstance();
        // null stands for no wait dialog on screen, whether none was ever made or it is hidden.
        if (dialogs.dialogWaitMessage == null || !dialogs.dialogWaitMessage.isShowing()) return null;
        return String.valueOf(shadowOf(dialogs.dialogWaitMessage).getMessage());
    }

    @Test
    public void reconnectsAfterTheServerDropsTheConnection() throws Exception {
        MainActivity room = enter(Device.follow(Device.launch(), 10_000), "123456789", "guest@example.com", "Guest");
        RoomTest.showParticipants(room);
        joinBob(70, "bob@example.com", "Bob");
        Device.waitFor(() -> connectStatus() == 5, 10_000); // DTS and CSS both connected
        TUser before = main.getSessionInfo().myInfo;
        long code = before.code();

        servers.dts().drop(code);
        Device.waitFor(() -> room.getString(R.string.ids_app_0103).equals(waitMessage()), 10_000);
        // idleFor moves the paused main looper's clock ahead, running delayed tasks due within 15
        // seconds with no real sleep.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15)); // the wait before asking the portal again
        // Reconnection counts as done only when a fresh myInfo exists, the wait dialog is gone and
        // both members are listed again.
        Device.waitFor(() -> main.getSessionInfo().myInfo != before && waitMessage() == null
                && RoomTest.listed(room, "Guest") && RoomTest.listed(room, "Bob"), 10_000);
        assertEquals(code, main.getSessionInfo().myInfo.code()); // the server knew it again by its last code
    }

    @Test
    public void breakoutRoomAndExamFollowTheModerator() throws Exception {
        Activity front = PortalLoginTest.logIn("member@example.com", "member1234");
        // The member logged in on the front screen enters with the same email, so it joins as that
        // member rather than as a guest.
        MainActivity room = enter(front, "456789123", "member@example.com", "Min Member");
        // Both codes are taken before Bob joins, since the session code later switches to the
        // breakout room and back.
        long meeting = main.getLauncherParam().sessionID(), me = main.getSessionInfo().myInfo.code();
        // userFunc -1 sets every bit, bit 0 included, so Bob as host may take authority himself.
        joinBob(-1, "host@example.com", "Hana Host");

        room.findViewById(R.id.main_setting_open).performClick();
        View exam = RoomTest.row(room.getWindow().getDecorView(), room.getString(R.string.ids_toolbar_exam_open));
        Device.waitFor(() -> !exam.isEnabled(), 5_000); // not started: the member's row is off
        bob.message(59, 0, bob.code); // the host starts the exam: the menu opens its page
        Device.waitFor(() -> main.getSessionInfo().examStart && exam.isEnabled(), 5_000);
        exam.performClick();
        // peek leaves the intent queued; getNextStartedActivity then takes it off for the checks.
        Device.waitFor(() -> shadowOf(room).peekNextStartedActivity() != null, 5_000);
        Intent page = shadowOf(room).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://exam.example.com/group-work", page.getDataString());

        // Expected session of breakout room 1; with meeting 456789123 it is 45678912301.
        long breakout = meeting * 100 + 1;
        RoomTest.showParticipants(room);
        for (int close = 31; close <= 32; close++) { // the host stops the rooms, starts them again and closes them: back to the meeting each time
            bob.message(106, me, 1, breakout); // the host puts the member in room 1 and starts the rooms
            bob.control(30, 0, false);
            Device.waitFor(() -> main.getSessionInfo().sessionCode == breakout && waitMessage() == null
                    && main.getSessionInfo().myInfo.code() != 0 && RoomTest.listed(room, "Min Member"), 15_000);
            // Bob was put in no room, so the breakout session's user list must not hold him.
            assertTrue(UserManager.getInstance().getUser(bob.code) == null);
            assertEquals(1, main.getLauncherParam().breakoutNumber());

            // Control 31 on the first pass and 32 on the second; either must return the member to
            // the main meeting with Bob listed again.
            bob.control(close, 0, false);
            Device.waitFor(() -> main.getSessionInfo().sessionCode == meeting && waitMessage() == null
                    && UserManager.getInstance().getUser(bob.code) != null && RoomTest.listed(room, "Hana Host"), 15_000);
        }
    }

    @Test
    public void unreachableServerAsksToRetryAndCancelLeaves() throws Exception {
        // Stopping the DTS before launch makes the very first connection attempt fail.
        servers.dts().stop();
        Activity front = Device.follow(Device.launch(), 10_000);
        TalkBehaviour.createEnterBehaviour(front).setSessionID("123456789").setEmail("guest@example.com").setAlias("Guest").enter();
        MainActivity room = (MainActivity) Device.follow(front, 10_000);
        LauncherParameter p = main.getLauncherParam();

        androidx.appcompat.app.AlertDialog ask = retryPrompt(room.getString(R.string.ids_app_0100, p.dtsIP(), p.dtsPort()));
        // The positive button retries: the wait dialog with the reconnect text must follow.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.waitFor(() -> room.getString(R.string.ids_app_0103).equals(waitMessage()), 5_000);
        // The retry's delayed tasks run here while the DTS is still stopped, so the attempt fails
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        ask = retryPrompt(room.getString(R.string.ids_app_0102, p.dtsIP(), p.dtsPort())); // asked again, now as a reconnect
        // The negative button cancels, and the room must start FrontMeetingActivity.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.waitFor(() -> shadowOf(room).peekNextStartedActivity() != null, 5_000);
        assertEquals(FrontMeetingActivity.class.getName(), shadowOf(room).getNextStartedActivity().getComponent().getClassName());
    }

    /** The room's retry prompt (message 50) showing text. */
    private static androidx.appcompat.app.AlertDialog retryPrompt(String text) {
        // One-slot array, since the lambda cannot assign a local variable.
        androidx.appcompat.app.AlertDialog[] found = new androidx.appcompat.app.AlertDialog[1];
        Device.waitFor(() -> {
            // Only the latest dialog is examined, so a matching prompt beneath a newer dialog is
            // not found.
            Dialog d = ShadowDialog.getLatestDialog();
            TextView message = d != null && d.isShowing() ? d.findViewById(android.R.id.message) : null;
            // contentEquals compares the shown CharSequence with the expected text; the cast
            // expects an AppCompat AlertDialog.
            if (message != null && text.contentEquals(message.getText())) found[0] = (androidx.appcompat.app.AlertDialog) d;
            return found[0] != null;
        }, 10_000);
        return found[0];
    }
}
