/*
 * Stands for the media decryption/encryption a media server does when it re-packs video: the
 * app's own SeedX (com.BriteTor.Ta.NativeLibs.SeedX, native library nativeFramework) keyed with
 * the meeting's session key, applied with the app's video rule (SeedXUtil.encryptVideoData /
 * decryptVideoData: nothing under 16 bytes, else the whole 16-byte blocks, at most 512 bytes),
 * and for measuring audio levels the audio rule (decryptAudioData: the same without the cap).
 * No cipher is duplicated here: when the app's class or its library can't be reached, forKey()
 * returns null and the DTS stand-in does not relay video.
 */
package standin.meeting;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

final class MediaCipher {
    private static final String SEEDX = "com.BriteTor.Ta.NativeLibs.SeedX";
    private static Object seedX;
    private static Method init, encrypt, decrypt;
    private static boolean tried;

    private final int[] roundKeys;

    private MediaCipher(int[] roundKeys) {
        this.roundKeys = roundKeys;
    }

    /** The cipher for a session key, or null when the app's SeedX is not available. */
    static synchronized MediaCipher forKey(byte[] key) {
        if (!tried) {
            tried = true;
            try {
                Class<?> c = Class.forName(SEEDX, true, MediaCipher.class.getClassLoader());
                seedX = c.getConstructor().newInstance();
                init = c.getMethod("seedXInit", byte[].class);
                encrypt = c.getMethod("encryptMediaData", byte[].class, int.class, int.class, int[].class);
                decrypt = c.getMethod("decryptMediaData", byte[].class, int.class, int.class, int[].class);
                roundKeys(key);
            } catch (UnsatisfiedLinkError e) {
                loadCopyOfLibrary();
            } catch (Throwable e) {
                seedX = null;
            }
            try {
                if (seedX != null)
                    roundKeys(key);
            } catch (Throwable e) {
                seedX = null;
            }
            if (seedX == null)
                System.err.println("[meeting] app SeedX not reachable: video is not relayed");
        }
        if (seedX == null)
            return null;
        try {
            return new MediaCipher(roundKeys(key));
        } catch (Throwable e) {
            return null;
        }
    }

    private static int[] roundKeys(byte[] key) throws Exception {
        try {
            return (int[]) init.invoke(seedX, (Object) key);
        } catch (java.lang.reflect.InvocationTargetException e) {
            if (e.getCause() instanceof UnsatisfiedLinkError)
                throw (UnsatisfiedLinkError) e.getCause();
            throw e;
        }
    }

    /**
     * The library is not loaded for this class loader: load a private copy from
     * java.library.path (a copy, because one file can be bound to one class loader only, and the
     * app's own loader may bind the original).
     */
    private static void loadCopyOfLibrary() {
        String name = System.mapLibraryName("nativeFramework");
        for (String dir : System.getProperty("java.library.path", "").split(File.pathSeparator)) {
            File lib = new File(dir, name);
            if (!lib.isFile())
                continue;
            try {
                File copy = File.createTempFile("standin-seedx", name);
                copy.deleteOnExit();
                Files.copy(lib.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                System.load(copy.getAbsolutePath());
                return;
            } catch (Throwable e) {
                break;
            }
        }
        seedX = null;
    }

    void decryptVideo(byte[] b, int off, int size) {
        run(decrypt, b, off, size);
    }

    void encryptVideo(byte[] b, int off, int size) {
        run(encrypt, b, off, size);
    }

    /** The app's audio rule (SeedXUtil.decryptAudioData): the whole 16-byte blocks of a frame. */
    void decryptAudio(byte[] frame) {
        if (frame.length < 16)
            return;
        try {
            decrypt.invoke(seedX, frame, 0, frame.length - frame.length % 16, roundKeys);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void run(Method m, byte[] b, int off, int size) {
        if (size < 16)
            return;
        int len = Math.min(512, size - size % 16);
        try {
            m.invoke(seedX, b, off, len, roundKeys);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
