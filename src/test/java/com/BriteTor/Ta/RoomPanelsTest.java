/*
 * Tests the room's side panels with a SecondMember in the same session, who both sends (questions,
 * notifications, permission requests) and records what reaches it, so each direction is checked.
 * enter() starts the room from the front screen but builds MainActivity itself from the front's
 * next started intent. That hands back an ActivityController, so a test can pause, stop, restart
 * and resume the room. Assertions read panel lists through their adapters (texts), find menu rows
 * by title (row) and read private fields of the room and its stats view by reflection (field).
 */
package com.BriteTor.Ta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ServiceInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.BriteTor.Ta.Behaviour.TalkBehaviour;
import com.BriteTor.Ta.MainSingleton.DialogManager;
import com.BriteTor.Ta.MainSingleton.LauncherParameter;
import com.BriteTor.Ta.MainSingleton.SessionInfo;
import com.BriteTor.Ta.MainSingleton.UserManager;
import com.BriteTor.Ta.Services.ForegroundService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The room's panels on the stand-ins: questions, notifications, authority requests, the stats overlay, the background service. */
@RunWith(Device.Runner.class)
public class RoomPanelsTest {
    @Rule
    public final StandIns servers = new StandIns();
    /**
     * Closed after every test in leave(), whether the test joined it through joinBob or directly.
     */
    private final SecondMember bob = new SecondMember();

    @Before
    public void addCameras() {
        Device.addCameras();
    }

    @After
    public void leave() throws Exception {
        bob.close();
    }

    /** Enters room 123456789 as a guest from the front screen; the room's controller, to move it to the background and back. */
    private ActivityController<MainActivity> enter() {
        Main main = Main.getInstance();
        // Main persists across tests, so entry is detected by myInfo changing from this earlier
        // record.
        TUser before = main.getSessionInfo().myInfo;
        Activity front = Device.follow(Device.launch(), 10_000);
        TalkBehaviour.createEnterBehaviour(front).setSessionID("123456789").setEmail("guest@example.com").setAlias("Guest").enter();
        Intent[] next = new Intent[1];
        // The assignment inside the condition keeps the intent that ends the wait; the array
        // exists because a lambda can only capture effectively final locals.
        Device.waitFor(() -> (next[0] = shadowOf(front).getNextStartedActivity()) != null, 10_000);
        // setup drives the new activity from the front's intent through creation to resumed, and
        // the controller is kept to move it later.
        ActivityController<MainActivity> room = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        Device.waitFor(() -> main.getSessionInfo().myInfo != null && main.getSessionInfo().myInfo != before, 10_000);
        return room;
    }

    private void joinBob() throws Exception {
        LauncherParameter launcher = Main.getInstance().getLauncherParam();
        bob.join(launcher.dtsIP(), launcher.dtsPort(), launcher.sessionID(), "bob@example.com", "Bob");
        Device.waitFor(() -> UserManager.getInstance().getUser(bob.code) != null, 10_000);
    }

    /** The chat texts (mszChat) a panel's list shows. */
    private static java.util.List<String> texts(MainActivity room, int listId) {
        java.util.List<String> out = new java.util.ArrayList<>();
        android.widget.ListAdapter a = ((ListView) room.findViewById(listId)).getAdapter();
        // A missing adapter gives an empty list; every item is cast to MainChatItem, so the
        // panel's adapter must hold those.
        for (int i = 0; a != null && i < a.getCount(); i++) out.add(((MainChatItem) a.getItem(i)).mszChat);
        return out;
    }

    private static void clickOk(Dialog d) {
        ((android.app.AlertDialog) d).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle(); // the dialog posts the click to its listener
    }

    @Test
    public void questionsGoToEveryoneAndNotificationsReachTheRoom() throws Exception {
        MainActivity room = enter().get();
        joinBob();

        room.findViewById(R.id.main_toolbar_question).performClick();
        assertEquals(View.VISIBLE, room.findViewById(R.id.main_contents_question).getVisibility());
        ((EditText) room.findViewById(R.id.main_question_edit_input)).setText("When is the break?");
        room.findViewById(R.id.main_question_return).performClick();
        // nextQuestion waits up to 5 s for the question to reach the second member, proving it was
        // sent.
        assertEquals("When is the break?", bob.nextQuestion(5_000));
        Device.waitFor(() -> texts(room, R.id.main_question_list).contains("When is the break?"), 5_000); // 84: the asker's own copy
        bob.question("Are the slides shared?");
        Device.waitFor(() -> texts(room, R.id.main_question_list).contains("Are the slides shared?"), 5_000);

        bob.notification("Fire drill at three");
        Device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5_000); // 86
        assertEquals("Fire drill at three", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Closes the alert so the notification panel can be opened next.
        clickOk(ShadowAlertDialog.getLatestAlertDialog());
        room.findViewById(R.id.main_toolbar_notification).performClick();
        // The panel holds exactly the one notification, in a list of one.
        assertEquals(java.util.List.of("Fire drill at three"), texts(room, R.id.main_notification_list));

        bob.displayNotice("Break in five minutes"); // 110
        TextView notice = room.findViewById(R.id.displayNotificationView);
        // The notice is shown in its own view rather than in a panel list.
        Device.waitFor(() -> "Break in five minutes".contentEquals(notice.getText()), 5_000);
    }

    /** 85/87: questions and notifications sent before the room joined arrive as lists and show when the panels open. */
    @Test
    public void earlierQuestionsAndNotificationsReachALateJoiner() throws Exception {
        bob.join("127.0.0.1", servers.dts().getPort(), 5001, "bob@example.com", "Bob"); // room 123456789 is session 5001 (portal-seed.json)
        bob.notification("Welcome");
        bob.question("First question");
        bob.question("Second question");
        bob.nextQuestion(5_000);
        // Reading both questions back before the room enters makes sure they were sent before it
        // joined.
        bob.nextQuestion(5_000); // the stand-in has them all
        MainActivity room = enter().get();

        room.findViewById(R.id.main_toolbar_question).performClick();
        // The list fills after the panel opens, so the wait is on the count, and the order is
        // checked after it.
        Device.waitFor(() -> texts(room, R.id.main_question_list).size() == 2, 5_000);
        assertEquals(java.util.List.of("First question", "Second question"), texts(room, R.id.main_question_list));
        room.findViewById(R.id.main_toolbar_notification).performClick();
        assertEquals(java.util.List.of("Welcome"), texts(room, R.id.main_notification_list));
    }

    @Test
    public void guestAsksTheModeratorForAuthorityAndThenGrantsPresenterAsModerator() throws Exception {
        MainActivity room = enter().get();
        SessionInfo session = Main.getInstance().getSessionInfo();
        bob.userFunc = -1; // a host: the stand-in makes the first such member moderator
        joinBob();
        // Waits until the session reports the second member as moderator before the guest makes
        // its request.
        Device.waitFor(() -> session.moderator() == bob.code, 5_000);

        // Menu > participants > "Moderator": the guest may not take it, so it asks the moderator (6/17)
        room.findViewById(R.id.main_setting_open).performClick();
        row(room.getWindow().getDecorView(), room.getString(R.string.ids_toolbar_participants)).performClick();
        ViewGroup panel = room.findViewById(R.id.main_contents_view_container);
        panel.findViewById(R.id.main_participants_request_moderator).performClick();
        // The confirm message names the current moderator.
        assertEquals(room.getString(R.string.ids_app_0304, "Bob"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        clickOk(ShadowAlertDialog.getLatestAlertDialog());
        long me = session.myCode();
        long[] call = bob.nextCallPermission(5_000);
        assertEquals(me, call[0]);
        // The request names this member first and carries 1 second, the same value the grant below
        // uses.
        assertEquals(1, call[1]);

        bob.grantAuthority(1, me); // the moderator accepts: 3/16 -> 3/17 to all
        // The grant arrives to all, after which this member is moderator.
        Device.waitFor(() -> session.isModerator(0), 5_000);

        // Bob asks the new moderator for presenter; the room's permission dialog (26) accepts it (doAcceptCall)
        bob.callPermission(me, 2);
        // The request dialog is held by the DialogManager singleton and is shown by the incoming
        // request, not by a click here.
        Dialog requests = DialogManager.getInstance().dialogCallPermission;
        ListView list = requests.findViewById(R.id.lstCallPermission);
        Device.waitFor(() -> requests.isShowing() && list.getChildCount() == 1, 5_000);
        assertEquals("Bob", ((TextView) list.getChildAt(0).findViewById(R.id.txtCallPermissionRequestUser)).getText().toString());
        list.getChildAt(0).findViewById(R.id.btnCallPermissionAccept).performClick();
        // Accepting asks for confirmation, and only that OK completes the grant.
        clickOk(ShadowAlertDialog.getLatestAlertDialog());
        Device.waitFor(() -> session.presenter() == bob.code, 5_000);
        assertFalse(requests.isShowing());
        long[] state;
        // Skips authority updates until one names the second member in its second element; its
        // first element must then be this member.
        do state = bob.nextAuthority(5_000); while (state[1] != bob.code);
        assertEquals(me, state[0]);
    }

    @Test
    public void statsChatCommandsShowAndHideTheOverlay() throws Exception {
        MainActivity room = enter().get();
        joinBob();
        java.lang.reflect.Field f = MainActivity.class.getDeclaredField("statView");
        f.setAccessible(true);
        // statView is private in MainActivity, so it is read by reflection.
        TStatView stats = (TStatView) f.get(room);

        room.findViewById(R.id.main_setting_open).performClick();
        row(room.getWindow().getDecorView(), room.getString(R.string.ids_chat_title)).performClick();
        EditText input = room.findViewById(R.id.main_chat_edit_input);
        input.setText("/stats on/");
        room.findViewById(R.id.main_chat_send).performClick();
        // The overlay counts as shown once showStat_ is true and statInfo_ holds text of the
        // expected form.
        Device.waitFor(() -> Boolean.TRUE.equals(field(stats, "showStat_")) && String.valueOf(field(stats, "statInfo_")).startsWith("TCP {r :"), 3_000);
        String first = (String) field(stats, "statInfo_");
        // A reference comparison: it passes once statInfo_ holds a different String object, that
        // is once it was assigned again.
        Device.waitFor(() -> field(stats, "statInfo_") != first, 3_000); // taken again each second

        input.setText("/stats off/");
        room.findViewById(R.id.main_chat_send).performClick();
        Device.waitFor(() -> Boolean.FALSE.equals(field(stats, "showStat_")), 3_000);
        input.setText("hello");
        room.findViewById(R.id.main_chat_send).performClick();
        assertEquals("hello", bob.nextChat(5_000)); // the commands were not sent as chat
    }

    @Test
    public void foregroundServiceNotificationAndLauncherLeadBackToTheRunningRoom() throws Exception {
        ActivityController<MainActivity> controller = enter();
        MainActivity room = controller.get();
        long me = Main.getInstance().getSessionInfo().myCode();

        Intent started;
        // Skips any other services the app started until the ForegroundService start is found.
        do started = shadowOf(Device.app()).getNextStartedService(); while (!ForegroundService.class.getName().equals(started.getComponent().getClassName()));
        // Builds that service from its own intent and runs its start command with flags 0 and
        // start id 1.
        ForegroundService service = Robolectric.buildService(ForegroundService.class, started).create().startCommand(0, 1).get();
        // Android 14 refuses startForeground with a type the manifest's service does not declare
        int types = service.getForegroundServiceType();
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, types);
        // Masking the wanted types with the manifest's declared types must change nothing, so
        // every wanted bit is declared.
        assertEquals(types, types & Device.app().getPackageManager().getServiceInfo(started.getComponent(), 0).getForegroundServiceType());
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(room.getString(R.string.ids_background_alert_0001), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Weekly sync", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification must be ongoing, so it stays while the meeting runs.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        controller.pause().stop(); // home: the meeting goes on in the background
        assertTrue(TApplication.Companion.isMainInBackground());
        // Sending the notification's intent must start MainActivity.
        n.contentIntent.send();
        Intent fromNotification = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), fromNotification.getComponent().getClassName());
        // Launching from the launcher must also lead to MainActivity rather than to the front
        // screen.
        Activity launcher = Device.launch();
        Intent[] fromLauncher = new Intent[1];
        Device.waitFor(() -> (fromLauncher[0] = shadowOf(launcher).getNextStartedActivity()) != null, 10_000);
        assertEquals(MainActivity.class.getName(), fromLauncher[0].getComponent().getClassName());
        // singleTask: Android hands the intent to the running room instead of starting a second one
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, Device.app().getPackageManager().getActivityInfo(fromLauncher[0].getComponent(), 0).launchMode);
        // The launcher's intent goes to the same controller, which then restarts and resumes the
        // room it already holds.
        controller.newIntent(fromLauncher[0]).restart().resume();
        assertFalse(TApplication.Companion.isMainInBackground());
        // The running room stays the one Main knows, with the same member code, so no second room
        // or new entry was made.
        assertSame(room, Main.getInstance().getActivity());
        assertEquals(me, Main.getInstance().getSessionInfo().myCode());

        room.leave();
        // Leaving must stop ForegroundService.
        assertTrue(shadowOf(Device.app()).getNextStoppedService().getComponent().getClassName().equals(ForegroundService.class.getName()));
    }

    private static Object field(Object o, String name) {
        try {
            // getDeclaredField sees only fields declared on the object's own runtime class, not
            // inherited ones.
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            // A missing field or refused access becomes an AssertionError, so the test fails
            // without declaring a checked exception.
            throw new AssertionError(e);
        }
    }

    /** The clickable menu row whose title reads text. */
    private static View row(View view, String text) {
        // Depth-first search for the first TextView whose text equals text; from it the loop
        // climbs to the nearest ancestor with a click listener.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            View v = view;
            while (v != null && !v.hasOnClickListeners()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
            // When no clickable ancestor exists up to the root, the search continues with the
            // remaining views, and null means nothing matched.
            if (v != null) return v;
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = row(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
