package com.BriteTor.Ta;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.BriteTor.Ta.Behaviour.TalkBehaviour;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The README's start (scripts/start.sh runs it through surefire): starts the stand-in servers unless they
 * already run, starts the app from its launch intent as Android would, follows the screens it opens, then
 * prints the visible texts of the screen it reaches and writes a PNG of it to target/start/screen.png.
 * With -Dstart.join=ROOM (and -Dstart.name=NAME, -Dstart.stay=SECONDS) it then enters that meeting as a
 * guest, as the join screen does, stays in the room and prints its participant list.
 */
@RunWith(Device.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        new StandIns().start(false);
        Device.grantAll();

        Activity screen = Device.launch();
        while (true) {
            try {
                screen = Device.follow(screen, 5_000);
            } catch (AssertionError settled) {
                break;
            }
        }
        String room = System.getProperty("start.join", "");
        if (!room.isEmpty()) {
            screen = enter(screen, room, System.getProperty("start.name", "Guest"));
        }
        show(screen);
    }

    private static Activity enter(Activity front, String room, String name) throws Exception {
        Device.addCameras();
        TalkBehaviour.createEnterBehaviour(front)
                .setSessionID(room).setEmail(name.toLowerCase() + "@example.com").setAlias(name).enter();
        MainActivity meeting = (MainActivity) Device.follow(front, 10_000);
        RoomTest.showParticipants(meeting);
        long stay = Long.getLong("start.stay", 5);
        long end = System.currentTimeMillis() + stay * 1000;
        Device.waitFor(() -> System.currentTimeMillis() > end, stay * 1000 + 5_000);
        return meeting;
    }

    static void show(Activity screen) throws IOException {
        View root = screen.getWindow().getDecorView();
        System.out.println("== " + screen.getClass().getSimpleName());
        printTexts(root);
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        Path out = Paths.get("target", "start", System.getProperty("start.name", "screen") + ".png");
        Files.createDirectories(out.getParent());
        try (FileOutputStream stream = new FileOutputStream(out.toFile())) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("== screen written to " + out.toAbsolutePath());
    }

    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) System.out.println(text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
