/*
 * Stands for the speaker levels a media server measures and hands out (command 12): each sender's
 * audio (command 9, SeedX-encrypted Opus frames) is decrypted with the meeting's MediaCipher and
 * decoded with the app's own OpusDecoder (com.BriteTor.Ta.NativeLibs.OpusDecoder over the native
 * stand-in's libopus, reached as MediaCipher reaches SeedX); the level is the RMS of the decoded
 * samples in percent of full scale. When the app's class can't be reached, no levels are sent.
 */
package standin.meeting;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;

final class AudioLevel {
    private static final String OPUS = "com.BriteTor.Ta.NativeLibs.OpusDecoder";
    private static Class<?> opus;
    private static boolean tried;

    private final Object decoder;
    private final Method decode;

    private AudioLevel(Object decoder, Method decode) {
        this.decoder = decoder;
        this.decode = decode;
    }

    /** A decoder for one sender (16 kHz mono, as the app captures), or null when unavailable. */
    static synchronized AudioLevel open() {
        try {
            if (!tried) {
                tried = true;
                opus = Class.forName(OPUS, true, AudioLevel.class.getClassLoader());
            }
            if (opus == null)
                return null;
            Object d = opus.getConstructor().newInstance();
            HashMap<String, Object> p = new HashMap<>();
            p.put("sampleRate", 16000);
            p.put("channels", 1);
            if (!(Boolean) opus.getMethod("initialize", HashMap.class).invoke(d, p))
                return null;
            return new AudioLevel(d, opus.getMethod("decode", byte[].class));
        } catch (Throwable e) {
            opus = null;
            return null;
        }
    }

    /** The level (0..100) of command 9 f: [codec][blocks][time][sender], [WORD len][frame], then per block [DWORD time][WORD len][frame]. */
    int measure(byte[] f, MediaCipher cipher) {
        double sum = 0;
        long n = 0;
        int pos = 14;
        for (int i = 0; i < (f[5] & 0xFF); i++) {
            pos += i == 0 ? 0 : 4;
            if (pos + 2 > f.length || pos + 2 + Pkt.u16(f, pos) > f.length)
                break;
            byte[] frame = Arrays.copyOfRange(f, pos + 2, pos + 2 + Pkt.u16(f, pos));
            pos += 2 + frame.length;
            cipher.decryptAudio(frame);
            try {
                for (short v : (short[]) decode.invoke(decoder, (Object) frame)) {
                    sum += (double) v * v;
                    n++;
                }
            } catch (Exception e) {
                break;
            }
        }
        return n == 0 ? 0 : (int) Math.min(100, Math.round(100 * Math.sqrt(sum / n) / 32768));
    }
}
