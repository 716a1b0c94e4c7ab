package com.BriteTor.Ta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Rect;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;

import com.BriteTor.Ta.MainSingleton.LauncherParameter;
import com.BriteTor.Ta.MainSingleton.SessionInfo;
import com.BriteTor.Ta.MainSingleton.UserManager;
import com.BriteTor.Ta.NativeLibs.OpusDecoder;
import com.BriteTor.Ta.NativeLibs.OpusEncoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Audio in the room, two members on the stand-ins: the app (the host) and Bob (SecondMember, a raw
 * DTS client that encodes and decodes with the app's own Opus classes). The device's microphone
 * plays a 440 Hz tone; its speaker keeps what the app's AudioTracks are given.
 */
@RunWith(Device.Runner.class)
public class MediaAudioTest {
    private static final int RATE = 16000;
    private static final int SHARE_RATE = 24000; // shared media: stereo, left 440 Hz, right 1000 Hz

    @Rule
    public final StandIns servers = new StandIns();
    private final SecondMember bob = new SecondMember();
    private ActivityController<MainActivity> room;
    private final Microphone microphone = new Microphone();

    @Before
    public void device() {
        Device.addCameras();
        Speaker.tracks.clear();
        ShadowAudioRecord.setSource(microphone);
    }

    @After
    public void leave() throws Exception {
        bob.close();
        if (room != null) room.get().leave(); // the room's own leave: its capture and players stop
    }

    /** The device's microphone: a 440 Hz tone, handed out at the pace a real one records. */
    static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private long n;
        volatile int error; // an AudioRecord error code that each read returns from now on, 0 for none

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            if (error != 0) return error;
            for (int i = 0; i < size; i++) data[offset + i] = tone(440, RATE, n++);
            try {
                Thread.sleep(size * 1000L / RATE);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return size;
        }
    }

    /** Sample i of a tone of hz at rate. */
    static short tone(int hz, int rate, long i) {
        return (short) (8000 * Math.sin(2 * Math.PI * hz * i / rate));
    }

    /** The device's speaker: what each AudioTrack is given as 16-bit samples (Robolectric keeps only byte writes), and its volume. */
    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack {
        static final List<Speaker> tracks = new CopyOnWriteArrayList<>();
        @RealObject AudioTrack track;
        final List<short[]> written = new CopyOnWriteArrayList<>();
        volatile float volume = -1;

        public Speaker() {
            tracks.add(this);
        }

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            written.add(Arrays.copyOfRange(data, offset, offset + size));
            return size;
        }

        @Implementation
        protected void native_setVolume(float left, float right) {
            volume = left;
        }

        /** The samples of channel 0 written so far. */
        short[] played() {
            short[][] blocks = written.toArray(new short[0][]); // one copy: the audio thread goes on adding
            int channels = track.getChannelCount(), n = 0;
            for (short[] w : blocks) n += w.length / channels;
            short[] out = new short[n];
            int k = 0;
            for (short[] w : blocks) for (int i = 0; i + channels <= w.length; i += channels) out[k++] = w[i];
            return out;
        }
    }

    /** Logs in as the meeting's host (whose functions include Digisonic 3D audio) and enters room 123456789 from the join screen; keeps the room's controller. */
    private MainActivity enterRoom() {
        Main main = Main.getInstance();
        TUser before = main.getSessionInfo().myInfo;
        Activity front = PortalLoginTest.logIn("host@example.com", "host1234");
        PortalLoginTest.click(front, R.id.meetingFront_doJoinButton);
        Activity join = Device.follow(front, 5_000);
        Device.waitFor(() -> "host@example.com".equals(((EditText) join.findViewById(R.id.email)).getText().toString()), 5_000);
        PortalLoginTest.type(join, R.id.roomNumber, "123456789");
        PortalLoginTest.click(join, R.id.meetingJoin_doJoinMeetingButton);
        PortalJoinTest.grantRequest(join);
        room = Robolectric.buildActivity(MainActivity.class, PortalJoinTest.mainStartedBy(join)).setup();
        Device.waitFor(() -> main.getSessionInfo().myInfo != null && main.getSessionInfo().myInfo != before, 10_000);
        return room.get();
    }

    private void joinBob() throws Exception {
        LauncherParameter launcher = Main.getInstance().getLauncherParam();
        bob.join(launcher.dtsIP(), launcher.dtsPort(), launcher.sessionID(), "bob@example.com", "Bob");
        Device.waitFor(() -> UserManager.getInstance().getUser(bob.code) != null, 10_000);
    }

    /** The app's own Opus classes with CaptureAudio's and RunnableAudioDecoding's settings. */
    static OpusEncoder encoder(int rate, int channels) {
        OpusEncoder e = new OpusEncoder();
        HashMap<String, Object> p = new HashMap<>();
        p.put("srcSampleRate", rate); p.put("dstSampleRate", rate); p.put("channels", channels); p.put("bitsRate", 16); p.put("useFEC", 0);
        assertTrue(e.initialize(p));
        return e;
    }

    static OpusDecoder decoder() {
        OpusDecoder d = new OpusDecoder();
        HashMap<String, Object> p = new HashMap<>();
        p.put("sampleRate", RATE); p.put("channels", 1); p.put("useFEC", 0);
        assertTrue(d.initialize(p));
        return d;
    }

    /** Bob says the tone, a command 9 packet of two blocks about every 40 ms while the room runs, until done holds. */
    private void bobTalksUntil(BooleanSupplier done) {
        bobSendsUntil(false, RATE, 1, done);
    }

    /** Bob shares media audio (command 50) in stereo: the left channel's tone, and 1000 Hz on the right; returns the frames sent. */
    private int bobStreamsUntil(BooleanSupplier done) {
        return bobSendsUntil(true, SHARE_RATE, 2, done);
    }

    private int bobSendsUntil(boolean stream, int rate, int channels, BooleanSupplier done) {
        OpusEncoder encoder = encoder(rate, channels);
        int block = rate / 50; // 20 ms blocks, as CaptureAudio sends them
        int[] t = {0};
        Device.waitFor(() -> {
            short[][] blocks = new short[2][block * channels];
            for (int b = 0; b < 2; b++) for (int i = 0; i < block * channels; i++)
                blocks[b][i] = tone(i % channels == 0 ? 440 : 1000, rate, (t[0] / 20 + b) * (long) block + i / channels);
            try {
                if (stream) bob.streamAudio(encoder, blocks, t[0]);
                else bob.audio(encoder, blocks, t[0]);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            t[0] += 40;
            return done.getAsBoolean();
        }, 10_000);
        return t[0] / 20 * block;
    }

    /** True from ms milliseconds on. */
    private static BooleanSupplier after(long ms) {
        long end = System.currentTimeMillis() + ms;
        return () -> System.currentTimeMillis() >= end;
    }

    /** Runs the room for ms milliseconds. */
    private static void runFor(long ms) {
        Device.waitFor(after(ms), ms + 5_000);
    }

    /** The tone's frequency from the zero crossings of pcm (after the first 40 ms of the codec's onset), and its RMS. */
    static double[] measure(short[] pcm) {
        int crossings = 0;
        double sum = 0;
        for (int i = 640; i < pcm.length; i++) {
            if ((pcm[i - 1] < 0) != (pcm[i] < 0)) crossings++;
            sum += (double) pcm[i] * pcm[i];
        }
        int n = pcm.length - 640;
        return new double[] {crossings / 2.0 * RATE / n, Math.sqrt(sum / n)};
    }

    static void assertTone(short[] pcm) {
        double[] m = measure(pcm);
        assertEquals("frequency", 440, m[0], 30);
        assertTrue("loudness " + m[1], m[1] > 2000);
    }

    /** Runs the room until Bob has heard at least n samples (command 11, decoded); returns them. */
    private short[] bobHears(OpusDecoder decoder, int n) {
        short[][] pcm = {new short[0]};
        Device.waitFor(() -> {
            try {
                while (pcm[0].length < n) {
                    short[] more = bob.nextAudio(decoder, 1);
                    pcm[0] = Arrays.copyOf(pcm[0], pcm[0].length + more.length);
                    System.arraycopy(more, 0, pcm[0], pcm[0].length - more.length, more.length);
                }
            } catch (AssertionError | Exception none) {
                // nothing yet
            }
            return pcm[0].length >= n;
        }, 20_000);
        return pcm[0];
    }

    /** The number of samples Bob has got and not read yet (drains them). */
    private int bobDrains(OpusDecoder decoder) {
        int n = 0;
        try {
            while (true) n += bob.nextAudio(decoder, 1).length;
        } catch (AssertionError | Exception none) {
            return n;
        }
    }

    /** The power of pcm at freq Hz (Goertzel), after the codec's onset. */
    static double power(short[] pcm, int rate, double freq) {
        double k = 2 * Math.cos(2 * Math.PI * freq / rate), s1 = 0, s2 = 0;
        for (int i = 640; i < pcm.length; i++) {
            double s = pcm[i] + k * s1 - s2;
            s2 = s1;
            s1 = s;
        }
        return s1 * s1 + s2 * s2 - k * s1 * s2;
    }

    /** The speaker track the room's shared-media player (PlayAudio of RunnableMACAudioDecoding, mono with the mic on) writes to. */
    static Speaker macTrack() {
        for (Speaker s : Speaker.tracks) if (s.track.getChannelCount() == 1 && s.track.getSampleRate() == SHARE_RATE) return s;
        return null;
    }

    static Object field(Object o, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The angle the room's 3D-audio renderer (Digisonic of RunnableAudioDecoding) was last given. */
    static int[] digisonicAngle(MainActivity app) {
        try {
            Object digisonic = field(field(app.getManager().getVaPlayMps(), "runnableAudioDecoding"), "digisonic");
            return digisonic == null ? null : (int[]) field(digisonic, "dwAngle");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The speaker track the room's voice player (PlayAudio, 16 kHz stereo) writes to. */
    static Speaker voiceTrack() {
        for (Speaker s : Speaker.tracks) if (s.track.getChannelCount() == 2 && s.track.getSampleRate() == RATE) return s;
        return null;
    }

    @Test
    public void micAudioReachesTheOtherMemberAndTheirsIsPlayed() throws Exception {
        enterRoom();
        joinBob();

        // the app's microphone -> CaptureAudio -> command 9 -> stand-in -> command 11 to Bob
        assertTone(bobHears(decoder(), RATE));

        // Bob's command 9 -> stand-in -> command 11 -> VAPlayMPS -> RunnableAudioDecoding -> PlayAudio -> speaker
        bobTalksUntil(() -> voiceTrack() != null && voiceTrack().played().length >= RATE / 2);
        assertTone(voiceTrack().played());
        AudioManager audio = room.get().getSystemService(AudioManager.class); // the room took the voice route and focus
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertEquals(AudioManager.STREAM_VOICE_CALL, shadowOf(audio).getLastAudioFocusRequest().streamType);

        assertEquals(1f, voiceTrack().volume, 1e-6f); // the speaker off and on again: the same volume
        room.get().findViewById(R.id.main_toolbar_speaker_mute).performClick();
        assertEquals(0f, voiceTrack().volume, 1e-6f);
        room.get().findViewById(R.id.main_toolbar_speaker_mute).performClick();
        assertEquals(1f, voiceTrack().volume, 1e-6f);

        microphone.error = AudioRecord.ERROR_DEAD_OBJECT; // the recorder dies: the capture ends, its recorder released
        Device.waitFor(() -> !room.get().getManager().getVaCapture().isAudioCapturing(), 5_000);
    }

    @Test
    public void levelMeterAndSoundAngleFollowTheLoudestSpeaker() throws Exception {
        MainActivity app = enterRoom();
        joinBob();
        bob.cameraOn(); // on air: the layout (7/3) places Bob on the MPS canvas, in a slot of his own beside the app's
        TUser b = UserManager.getInstance().getUser(bob.code);
        SessionInfo session = Main.getInstance().getSessionInfo();
        Device.waitFor(() -> b.getVideoPos() != null && session.myInfo.getVideoPos() != null, 10_000);
        assertFalse(Rect.intersects(b.getVideoPos(), session.myInfo.getVideoPos()));
        bob.control(1, 1, false); // audio only (5/1): the room shows the level meter
        Device.waitFor(session::audioOnlyMode, 10_000);
        session.setMainSoundAngle(90, -60); // an earlier speaker's angle

        // Bob's audio -> stand-in measures it -> command 12 -> Main -> AudioWavePanel (meter, angle) -> Digisonic
        Rect pos = b.getVideoPos();
        int[] angle = {(int) (180f / 640 * pos.centerX() - 90), (int) (-120f / 360 * pos.centerY() + 60)};
        float[] meter = {0}; // the highest level the wave graph (its body's weight) shows, frame by frame
        ((ValueAnimator) field(field(app, "audioWavePanel"), "rateAnimator")).addUpdateListener(a -> meter[0] = Math.max(meter[0],
                ((LinearLayout.LayoutParams) app.findViewById(R.id.main2AudioWave_graphBody).getLayoutParams()).weight));
        bobTalksUntil(() -> meter[0] > 0 && Arrays.equals(angle, digisonicAngle(app)));
        assertArrayEquals(angle, session.getMainSoundAngle());
    }

    @Test
    public void sharedMediaAudioStartsTakesItsVolumeAndStops() throws Exception {
        enterRoom();
        joinBob();
        // Bob speaks first: the voice player may take the stereo mode flag the room's audio route raised
        bobTalksUntil(() -> voiceTrack() != null && voiceTrack().played().length >= RATE / 4);
        bob.macStart(SHARE_RATE, 2); // 7/0x53 -> startMACAudioStream -> RunnableMACAudioDecoding
        Device.waitFor(TConfig.getInstance()::isMACAudioStream, 10_000);
        int sent = bobStreamsUntil(after(1000)); // command 50
        runFor(300);
        short[] pcm = macTrack().played(); // mono while the mic is on: both tones at their own pitch, each frame once
        assertEquals(sent, pcm.length, sent / 20);
        assertTrue(power(pcm, SHARE_RATE, 440) > 10 * power(pcm, SHARE_RATE, 220));
        assertTrue(power(pcm, SHARE_RATE, 1000) > 10 * power(pcm, SHARE_RATE, 500));

        bob.macVolume(40); // 7/0x56 -> setMACAudioVolume(0.4)
        Device.waitFor(() -> Math.abs(macTrack().volume - 0.4f) < 1e-6, 10_000);

        bob.macStop(); // 7/0x55 -> stopMACAudioStream
        Device.waitFor(() -> !TConfig.getInstance().isMACAudioStream(), 10_000);
        runFor(200);
        int played = macTrack().played().length;
        bobStreamsUntil(after(500));
        assertEquals(played, macTrack().played().length);
    }

    @Test
    public void audioPausesInTheBackgroundAndGoesOnInFrontAndAudioOnly() throws Exception {
        MainActivity app = enterRoom();
        joinBob();
        OpusDecoder decoder = decoder();
        bobHears(decoder, RATE / 4);
        bobTalksUntil(() -> voiceTrack() != null && voiceTrack().played().length > 0);

        room.pause().stop(); // background: AudioController pauses the mic and the player
        runFor(300);
        bobDrains(decoder);
        int played = voiceTrack().played().length;
        Thread mic = null;
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("MIC.ENC")) mic = t;
        ThreadMXBean cpu = ManagementFactory.getThreadMXBean();
        long busy = cpu.getThreadCpuTime(mic.getId());
        bobTalksUntil(after(500));
        assertEquals(0, bobDrains(decoder));
        assertEquals(played, voiceTrack().played().length);
        assertTrue("the paused mic waits", cpu.getThreadCpuTime(mic.getId()) - busy < 100_000_000L);

        room.restart().resume(); // foreground again
        bobHears(decoder, RATE / 4);
        bobTalksUntil(() -> voiceTrack().played().length > played);

        bob.control(1, 1, false); // audio only: video stops, audio goes on
        Device.waitFor(() -> Main.getInstance().getSessionInfo().audioOnlyMode() && !app.getManager().getVaCapture().isVideoCapturing(), 10_000);
        bobDrains(decoder);
        assertTone(bobHears(decoder, RATE / 2));
    }
}
