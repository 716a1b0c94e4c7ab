package com.BriteTor.Ta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.media.MediaCodec;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.ToggleButton;

import androidx.test.platform.app.InstrumentationRegistry;

import com.BriteTor.Ta.Camera.CameraFacing;
import com.BriteTor.Ta.MainSingleton.LauncherParameter;
import com.BriteTor.Ta.MainSingleton.UserManager;
import com.BriteTor.Ta.UiComponents.Opengl.Billboard;
import com.BriteTor.Ta.UiComponents.Opengl.Billboards;
import com.BriteTor.Ta.UiComponents.Opengl.RenderThread;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowMediaCodec;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Own camera video out and others' video in, on the room's render thread, camera and codecs of the device. */
@RunWith(Device.Runner.class)
public class MediaVideoTest {
    @Rule
    public final StandIns servers = new StandIns();
    private final SecondMember bob = new SecondMember();

    /** What the device's H.264 codecs were configured with and given to decode. */
    private final List<MediaFormat> encoderFormats = new CopyOnWriteArrayList<>();
    private final List<Object[]> decoderConfigs = new CopyOnWriteArrayList<>();
    private final List<byte[]> decoderInput = new CopyOnWriteArrayList<>();

    @Before
    public void device() {
        Device.addCameras();
        ShadowMediaCodec.addEncoder("device.avc.encoder", new ShadowMediaCodec.CodecConfig(65536, 65536, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                out.put(in);
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, android.media.MediaCrypto crypto, int flags) {
                encoderFormats.add(format);
            }
        }));
        ShadowMediaCodec.addDecoder("device.avc.decoder", new ShadowMediaCodec.CodecConfig(65536, 65536, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                byte[] b = new byte[in.remaining()];
                in.get(b);
                decoderInput.add(b);
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, android.media.MediaCrypto crypto, int flags) {
                decoderConfigs.add(new Object[] {format, surface});
            }
        }));
    }

    @After
    public void leave() throws Exception {
        bob.close();
    }

    static Object field(Object target, String name) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The room's camera of a facing ("cameraFront"/"cameraRear"), its session field ("cameraSessionFront"/"cameraSessionRear"). */
    static Object session(MainActivity room, String camera, String session) {
        return field(field(field(room.getManager().getVaCapture(), "mCaptureVideo"), camera), session);
    }

    private static byte[] nal(int... head) {
        byte[] b = new byte[120];
        java.util.Arrays.fill(b, (byte) 0x5A);
        b[0] = 0; b[1] = 0; b[2] = 0; b[3] = 1;
        for (int i = 0; i < head.length; i++) b[4 + i] = (byte) head[i];
        return b;
    }

    private static byte[] concat(byte[]... parts) {
        java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
        for (byte[] p : parts) o.write(p, 0, p.length);
        return o.toByteArray();
    }

    /** Hands the room's encoder one output buffer: the device's codec passes what is queued to its callback, on the main looper. */
    private static void emit(Object encoder, byte[] data, int flags) {
        MediaCodec codec = (MediaCodec) field(encoder, "videoEncoder");
        codec.getInputBuffer(0).put(data);
        codec.queueInputBuffer(0, 0, data.length, 0, flags);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ownCameraReachesTheOtherMemberAndOthersVideoReachesTheDecoder() throws Exception {
        MainActivity room = RoomTest.enterRoom();
        VAPlayMPS player = room.getManager().getVaPlayMps();

        // The render thread made the boards: the decoding texture went to the player, the back
        // board to the camera. The stand-in's auto start puts the camera on air: the front
        // camera opens its session and the encoder is configured as CodecFactory picked it.
        Device.waitFor(() -> player.isVideoAudioPlayRunning() && room.getManager().getVaCapture().isVideoCapturing()
                && session(room, "cameraFront", "cameraSessionFront") != null && !encoderFormats.isEmpty(), 15_000);
        MediaFormat encoding = encoderFormats.get(0);
        assertEquals(MediaFormat.MIMETYPE_VIDEO_AVC, encoding.getString(MediaFormat.KEY_MIME));
        assertEquals(CodecCapabilities.COLOR_FormatSurface, encoding.getInteger(MediaFormat.KEY_COLOR_FORMAT));

        LauncherParameter launcher = Main.getInstance().getLauncherParam();
        bob.join(launcher.dtsIP(), launcher.dtsPort(), launcher.sessionID(), "bob@example.com", "Bob");
        Device.waitFor(() -> UserManager.getInstance().getUser(bob.code) != null, 10_000);

        // The encoder has its input surface and runs. No shadow draws, so its output callback is handed
        // what an H.264 encoder emits: SPS and PPS (the config buffer, kept for the key frames, not sent
        // alone), a key frame, a P-frame. Bob, who joined, gets each frame as command 10, at its own length.
        byte[] sps = nal(0x67, 0x42, 0xC0, 0x1E), pps = nal(0x68, 0xCE, 0x3C, 0x80), idr = nal(0x65, 0x88, 0x84), p = nal(0x41, 0x9A, 0x02);
        Object encoder = field(field(room.getManager().getVaCapture(), "mCaptureVideo"), "encoder");
        emit(encoder, concat(sps, pps), MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        emit(encoder, idr, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        emit(encoder, p, 0);
        assertArrayEquals(concat(sps, pps, idr), bob.nextVideo(10_000));
        assertArrayEquals(p, bob.nextVideo(10_000));

        // Bob's camera: the stand-in re-packs his command-8 frames as command 10 for the room.
        bob.cameraOn();
        byte[] first = concat(sps, pps, idr);
        byte[] second = concat(nal(0x65, 0x88, 0x80, 0x40));
        Device.waitFor(() -> UserManager.getInstance().getMapOnAirList().containsKey(bob.code), 10_000);
        // The first key frame configures the decoder (csd-0) on the decoding texture's surface,
        // the next one is queued to it (a key frame completed before the decoder takes the
        // previous one replaces it, so the second is sent once the first is taken).
        bob.video(1000, 1, true, first);
        Device.waitFor(() -> !decoderConfigs.isEmpty(), 10_000);
        bob.video(1100, 2, true, second);
        Device.waitFor(() -> !decoderInput.isEmpty(), 10_000);
        MediaFormat decoding = (MediaFormat) decoderConfigs.get(0)[0];
        ByteBuffer csd = decoding.getByteBuffer("csd-0");
        byte[] csdBytes = new byte[csd.remaining()];
        csd.get(csdBytes);
        assertArrayEquals(first, csdBytes);
        assertNotNull(decoderConfigs.get(0)[1]);
        assertArrayEquals(second, decoderInput.get(0));
    }

    /** The TextView showing text. */
    static View text(View view, String text) {
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) return view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = text(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** The popup board's render item on the room's current render thread. */
    static Billboard popupBoard(MainActivity room) {
        return (Billboard) ((java.util.Map<?, ?>) field(room.getManager().getRenderer(), "renderItems")).get(Billboards.POPUP_BOARD_MAIN);
    }

    @Test
    public void toolbarSwitchesFrontRearDualAndSettingsChangeTheCameraSize() throws Exception {
        MainActivity room = RoomTest.enterRoom();
        Device.waitFor(() -> session(room, "cameraFront", "cameraSessionFront") != null, 15_000);
        ImageView change = room.findViewById(R.id.main_toolbar_camera_change);

        change.performClick(); // front -> rear
        assertEquals(CameraFacing.Rear, TConfig.getInstance().getCameraFacing());
        Device.waitFor(() -> session(room, "cameraRear", "cameraSessionRear") != null
                && session(room, "cameraFront", "cameraSessionFront") == null, 15_000);
        assertEquals(R.drawable.ic_live_toolbar_camera_rear, shadowOf(change.getDrawable()).getCreatedFromResId());
        assertFalse(popupBoard(room).getRecordAble());

        change.performClick(); // rear -> dual: rear on the back board, front on the popup board, which is now recorded
        assertEquals(CameraFacing.Dual, TConfig.getInstance().getCameraFacing());
        Device.waitFor(() -> session(room, "cameraRear", "cameraSessionRear") != null
                && session(room, "cameraFront", "cameraSessionFront") != null && popupBoard(room).getRecordAble(), 15_000);

        change.performClick(); // dual -> front
        Device.waitFor(() -> session(room, "cameraRear", "cameraSessionRear") == null
                && session(room, "cameraFront", "cameraSessionFront") != null && !popupBoard(room).getRecordAble(), 15_000);

        // Settings: mirror and camera size (HD): the preview size is stored and capture restarts.
        room.findViewById(R.id.main_setting_open).performClick();
        RoomTest.row(room.getWindow().getDecorView(), room.getString(R.string.ids_toolbar_setting)).performClick();
        Device.waitFor(() -> true, 100);
        Object session = session(room, "cameraFront", "cameraSessionFront");
        View sizeRow = (View) text(room.getWindow().getDecorView(), room.getString(R.string.ids_setting_panel_camera_size)).getParent();
        Spinner size = sizeRow.findViewById(R.id.setting_menu_spinner);
        size.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(48, View.MeasureSpec.EXACTLY));
        size.layout(0, 0, 400, 48); // laid out as on screen: its first selection is reported (and skipped by the listener)
        Device.waitFor(() -> size.getSelectedView() != null, 2_000);
        System.setProperty("robolectric.useRealSpinnerSelection", "true"); // the spinner reports its selected row as on a phone
        try {
            size.setSelection(2); // HD
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
        Device.waitFor(() -> TPreset.cameraPreviewWidth == 1280 && session(room, "cameraFront", "cameraSessionFront") != session
                && session(room, "cameraFront", "cameraSessionFront") != null, 10_000);
        View mirrorRow = (View) text(room.getWindow().getDecorView(), room.getString(R.string.ids_setting_mirror_effect)).getParent().getParent();
        ToggleButton mirror = mirrorRow.findViewById(R.id.main_setting_switch_entry);
        mirror.performClick();
        assertEquals(mirror.isChecked(), TConfig.getInstance().isMirrorMode());
    }

    @Test
    public void videoPausesInTheBackgroundResumesInFrontAndStopsForAudioOnly() throws Exception {
        MainActivity room = RoomTest.enterRoom();
        VACapture capture = room.getManager().getVaCapture();
        VAPlayMPS player = room.getManager().getVaPlayMps();
        Device.waitFor(() -> player.isVideoAudioPlayRunning() && capture.isVideoCapturing(), 15_000);
        RenderThread renderer = (RenderThread) room.getManager().getRenderer();

        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(room);
        instrumentation.callActivityOnStop(room);
        assertTrue(TApplication.Companion.isMainInBackground());
        assertEquals(RenderThread.Status.Stopped, renderer.getStatus());
        assertFalse(capture.isVideoCapturing());
        assertTrue(player.isPausedVideoDecoding());

        // Back in front: a new render thread, whose OnResume* setups restart decoding and capture.
        instrumentation.callActivityOnRestart(room);
        instrumentation.callActivityOnStart(room);
        instrumentation.callActivityOnResume(room);
        Device.waitFor(() -> room.getManager().getRenderer() != renderer && capture.isVideoCapturing()
                && !player.isPausedVideoDecoding() && session(room, "cameraFront", "cameraSessionFront") != null, 10_000);
        assertFalse(TApplication.Companion.isMainInBackground());

        // The meeting turns audio-only (5/1 from another member): video capture stops.
        LauncherParameter launcher = Main.getInstance().getLauncherParam();
        bob.join(launcher.dtsIP(), launcher.dtsPort(), launcher.sessionID(), "bob@example.com", "Bob");
        bob.control(1, 1, false);
        Device.waitFor(() -> !capture.isVideoCapturing() && Main.getInstance().getSessionInfo().audioOnlyMode(), 10_000);
        bob.control(1, 0, false); // voice only off: the layout again restarts the camera
        Device.waitFor(() -> capture.isVideoCapturing() && !Main.getInstance().getSessionInfo().audioOnlyMode(), 10_000);
    }
}
