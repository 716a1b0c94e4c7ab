/*
 * Carries password bytes in a byte array that can be zeroed, rather than in an immutable String.
 * workAndGrind encodes an Editable's text to UTF-8, lends the bytes to a FunctionWorker and then
 * overwrites them. valueOf uses it to keep its own copy. close and clear zero the array, and
 * toString never shows the content.
 */
package com.BriteTor.Ta.Crypto;

import android.text.Editable;

import com.BriteTor.Ta.Utils.Logout;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class SecureData implements AutoCloseable {
    private static final String logTag = "MemoryGrinder";

    /**
     * Shared zero-length instance; closing it has nothing to zero.
     */
    public static final SecureData empty = new SecureData(null);

    public final byte[] value;
    public final int length;

    /**
     * The caller's array is kept, not copied; a null array becomes an empty one, so value is never
     * null.
     */
    public SecureData(byte[] value) {
        this.value = value != null ? value : new byte[0];
        this.length = value != null ? value.length : 0;
    }

    // Encodes the text as UTF-8, hands the bytes to the worker, then zeroes the temporary buffers
    public static <T> T workAndGrind(Editable editable, FunctionWorker<T> w) {
        try {
            CharBuffer charBuffer = editable instanceof CharBuffer ? ((CharBuffer)editable).duplicate() : CharBuffer.wrap(editable);

            // Non-ASCII characters take several bytes, e.g. "é" encodes to 2, so remaining can
            // exceed the text length.
            ByteBuffer byteBuffer = StandardCharsets.UTF_8.newEncoder().encode(charBuffer);

            int remaining = byteBuffer.remaining();
            byte[] pass = new byte[remaining];
            byteBuffer.get(pass);
            T ret = w.func(pass);
            // Zeroes both the copy and the encoder's buffer after the worker returns, so the
            // worker must copy any bytes it needs to keep.
            for (int i = 0; i < remaining; i++) {
                pass[i] = 0;
                byteBuffer.put(i, (byte) 0);
            }

            return ret;
        }
        catch (Exception e) {
            Logout.e(logTag, "-> return : null", e);
            return null;
        }
    }

    public static SecureData valueOf(Editable editable) {
        // Copies because workAndGrind zeroes p once this lambda returns; yields null when encoding
        // fails.
        return workAndGrind(editable, (p) -> new SecureData(Arrays.copyOf(p, p.length)));
    }

    @Override
    public String toString() {
        return "[Hidden password!!]";
    }

    @Override
    public void close() {
        // Only the content is zeroed; length keeps its old value, so equals afterwards compares
        // against zeros.
        Arrays.fill(value, (byte) 0);
    }

    public void clear() {
        close();
    }

    /**
     * Overloads rather than overrides Object.equals, so equals(Object) and collections still use
     * identity; length is checked first, then every byte.
     */
    public boolean equals(SecureData p) {
        if (this.length != p.length) return false;

        for (int i = 0; i < this.length; i++)
            if (this.value[i] != p.value[i])
                return false;

        return true;
    }

    public boolean equals(byte[] p) {
        if (this.length != p.length) return false;

        for (int i = 0; i < this.length; i++)
            if (this.value[i] != p[i])
                return false;

        return true;
    }

    public interface FunctionWorker<T> {
        T func(byte[] p);
    }
}
