/*
 * Sends a POST to a path on the configured API server and turns the reply into a Response. Callers
 * chain queryTo, putProperty for headers and putParam for body fields, then call post once.
 * JSONBuilder assembles the fields into JSON bytes, AesUtils encrypts them under a fresh random
 * key that travels inside the hex payload, and HttpStream carries the request. The reply's "data"
 * field is decrypted with the key read back out of it and parsed as a JSON object or array.
 */
package com.BriteTor.Ta.Network;

import com.BriteTor.Ta.TConfig;
import com.BriteTor.Ta.Utils.Constants;
import com.BriteTor.Ta.Utils.Hex;
import com.BriteTor.Ta.Utils.Logout;
import com.BriteTor.Ta.Utils.UrlUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkGateway {
    private static final String tag = NetworkGateway.class.getSimpleName();
    private final URL url;
    private final HashMap<String, String> headers = new HashMap<>();
    private final JSONBuilder params = new JSONBuilder();

    /**
     * Builds the target from TConfig's API server URL and the given path via UrlUtil.makeURL. The
     * constructor is private, so this is the only way to get an instance.
     */
    public static NetworkGateway queryTo(String path) {
        return new NetworkGateway(UrlUtil.makeURL(TConfig.getInstance().getApiServerUrl(), new String[]{path}));
    }

    /**
     * Decrypts with the date-based key of AesUtils, not the key embedded in the payload. Returns
     * the trimmed UTF-8 text, or null for empty input or a failed decryption.
     */
    public static String decryptAES(String key, String ciphertextHexSource) {
        byte[] bytes = AesUtils.decryptHexString(key, ciphertextHexSource);

        return (bytes != null) ? new String(bytes, StandardCharsets.UTF_8).trim() : null;
    }

    private NetworkGateway(URL url) {
        this.url = url;
    }

    /**
     * Headers go into a HashMap, so putting the same key again replaces the earlier value.
     */
    public NetworkGateway putProperty(final String key, final String value) {
        headers.put(key, value);

        return this;
    }

    /**
     * The number is written bare, as a JSON number; repeated keys are written again rather than
     * replaced.
     */
    public NetworkGateway putParam(final String key, int value) {
        params.write(key.getBytes(StandardCharsets.UTF_8), value);

        return this;
    }

    /**
     * The bytes are copied between quotes with no escaping, so a value must already be valid
     * inside a JSON string.
     */
    public NetworkGateway putParam(final String key, byte[] value) {
        params.write(key.getBytes(StandardCharsets.UTF_8), value);

        return this;
    }

    public Response post() {
        HttpStream response = null;
        try {
            byte[] bytes = params.getBytes();
            // getBytes returns null when no param was added; the body is then an empty string
            // instead of an encrypted wrapper.
            if(bytes != null){
                Logout.d(tag,"post body " + Constants.makeString(bytes));
                // If aesEncrypt throws internally it returns "", and the wrapper is still sent
                // with an empty data value.
                String myString = "{\"data\":" + "\"" + AesUtils.aesEncrypt( bytes ) + "\"}";
                Logout.d(tag, "encrypt to " + myString);
                response = HttpStream.connectTo(url, headers, myString
                );
            }else{
                response = HttpStream.connectTo(url, headers, "");
            }

            if (response != null) {
                // HttpStream is read as an InputStream. InputStreamReader without a charset uses
                // the platform default, and lines are rejoined with '\r' before trimming.
                BufferedReader in = new BufferedReader(new InputStreamReader((response)));
                StringBuilder sb = new StringBuilder();
                String responseLine;
                try {
                    while ((responseLine = in.readLine()) != null) {
                        sb.append(responseLine);
                        sb.append('\r');
                        Logout.d(tag, "responseLine: " + responseLine);
                    }
                } finally {
                    response.close();
                }
                String rawString = sb.toString().trim();
                // An empty reply body is treated as success and reported as status 200.
                if (rawString.isEmpty()) {
                    return new Response(Integer.valueOf(HttpURLConnection.HTTP_OK));
                }
                JSONObject receivedJson = new JSONObject(rawString);
                Logout.d(tag, "received: " + receivedJson, new Throwable());
                // A missing "data" field, bad JSON or a payload under 22 bytes throws and ends in
                // the catch below, giving Response(null).
                String data = receivedJson.getString("data");
                byte[] decrypted = AesUtils.decryptHexString(data);
                if (decrypted != null) {
                    String value = new String(decrypted, StandardCharsets.UTF_8).trim();
                    Logout.d(tag, "decrypted: " + value);
                    // Decrypted text that starts with neither { nor [ falls through to
                    // Response(null).
                    if (value.startsWith("{")) {
                        return new Response(new JSONObject(value));
                    }
                    else {
                        if (value.startsWith("[")) {
                            return new Response(new JSONArray(value));
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            Logout.e(tag, "exception in NetworkGateway.post()", e);
        }

        return new Response(null);
    }

    /**
     * Holds one of three results: an Integer status for an empty reply, a JSONObject or JSONArray
     * for a decoded reply, or null for any failure.
     */
    public static final class Response {
        private final Object response;

        private Response(Object obj) {
            response = obj;
        }

        /**
         * Only an empty reply yields 200. A decoded JSON reply also reports 500 here, so callers
         * test asJSONObject or asJSONArray first.
         */
        public int asStatusCode() {
            return (response != null && (response instanceof Integer) ? (int) response : HttpURLConnection.HTTP_INTERNAL_ERROR);
        }

        public JSONObject asJSONObject() {
            return (response != null && (response instanceof JSONObject) ? (JSONObject) response : null);
        }

        public JSONArray asJSONArray() {
            return (response != null && (response instanceof JSONArray) ? (JSONArray) response : null);
        }
    }

    /**
     * Both wire formats use AES/CBC/PKCS5Padding. ivBytes4Through pairs with the date-based key,
     * and ivBytes4Agent pairs with the random key carried in the payload.
     */
    private static class AesUtils {

        private final static byte[] ivBytes4Through = {5, 0, 0, 7, 3, 0, 0, 4, 4, 0, 0, 0, 0, 0, 0, 2};
        private final static byte[] ivBytes4Agent = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

        private static boolean stringNotEmpty(String s) {
            return s != null && s.length() > 0;
        }

        /**
         * The AES key is the UTF-8 bytes of the eight-digit date plus key, so key must bring the
         * total to 16, 24 or 32 bytes; for example, an 8-character ASCII key gives 16. Other
         * lengths fail in init and return null. The date uses the device's default time zone, so
         * the sender must have used the same calendar day.
         */
        private static byte[] decryptHexString(String key, String ciphertextHexSource) {
            if (stringNotEmpty(ciphertextHexSource)) {
                byte[] bytesFromHexSource = Hex.toByte(ciphertextHexSource);
                byte[] ciphertext = new byte[bytesFromHexSource.length];
                System.arraycopy(bytesFromHexSource, 0, ciphertext, 0, ciphertext.length);

                // the key is today's date (yyyyMMdd) followed by the given key
                String dateKey = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + key;
                try {
                    IvParameterSpec iv = new IvParameterSpec(ivBytes4Through);
                    SecretKeySpec spec = new SecretKeySpec(dateKey.getBytes(StandardCharsets.UTF_8), "AES");
                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    cipher.init(Cipher.DECRYPT_MODE, spec, iv);

                    return cipher.doFinal(ciphertext);
                }
                catch (Exception ignored) {
                }
            }

            return null;
        }

        private static byte[] decryptHexString(String ciphertextHexSource) {
            if (stringNotEmpty(ciphertextHexSource)) {
                byte[] bytesFromHexSource = Hex.toByte(ciphertextHexSource);
                // Follows the layout written by aesEncrypt: 16 key bytes and 6 filler bytes in the
                // first 22, with ciphertext after. Example: 54 bytes (108 hex digits) leave 32
                // bytes of ciphertext. Under 22 bytes the array size goes negative, and the
                // exception escapes because the copies are outside the try.
                byte[] ciphertext = new byte[bytesFromHexSource.length - (4 * 4) - 6];
                byte[] key = new byte[16];
                // the key is spread in four 4-byte pieces separated by random filler bytes
                System.arraycopy(bytesFromHexSource, 0, key, 0, 4);
                System.arraycopy(bytesFromHexSource, 4 + 1, key, 4, 4);
                System.arraycopy(bytesFromHexSource, 4 + 1 + 4 + 2, key, 8, 4);
                System.arraycopy(bytesFromHexSource, 4 + 1 + 4 + 2 + 4 + 3, key, 12, 4);
                System.arraycopy(bytesFromHexSource, 4 + 1 + 4 + 2 + 4 + 3 + 4, ciphertext, 0, ciphertext.length);

                try {
                    IvParameterSpec iv = new IvParameterSpec(ivBytes4Agent);
                    SecretKeySpec spec = new SecretKeySpec(key, "AES");
                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    cipher.init(Cipher.DECRYPT_MODE, spec, iv);

                    return cipher.doFinal(ciphertext);
                }
                catch (Exception ignored) {
                }
            }

            return null;
        }

        /**
         * Returns the hex string of the key pieces, filler and ciphertext, or "" if any step
         * throws.
         */
        private static String aesEncrypt(byte[] parameters) {
            try {
                final int keyLength = 16;
                Random random = new SecureRandom();
                StringBuilder sb = new StringBuilder();
                // Each of the 16 characters is a letter A-Z (65 plus 0-25) or a digit 0-9, so the
                // UTF-8 key is exactly 16 bytes and selects AES-128.
                for (int i = 0; i < keyLength; i++) {
                    boolean b = random.nextBoolean();
                    if (b) {
                        sb.append( (char)(random.nextInt(26) + 65));
                    } else {
                        sb.append( random.nextInt(10));
                    }
                }

                byte[] key = sb.toString().getBytes(StandardCharsets.UTF_8);
                SecretKeySpec spec = new SecretKeySpec(key, "AES");
                IvParameterSpec iv = new IvParameterSpec(AesUtils.ivBytes4Agent);

                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, spec, iv);
                byte[] cipherText = cipher.doFinal(parameters);

                // Six filler bytes sit among the key pieces, each from random.nextInt(0xFF), so 0
                // to 254. Example: 20 bytes of JSON pad to 32 bytes of ciphertext, giving 16 + 32
                // + 6 = 54 bytes, or 108 hex digits.
                byte[] bytes = new byte[key.length + cipherText.length + 6];
                int offset = 0;
                System.arraycopy(key, 0, bytes, offset, 4); offset = offset + 4;//pivot 0-3
                bytes[offset++] = (byte)(random.nextInt(0xFF)); //pivot 4
                System.arraycopy(key, 4, bytes, offset, 4); offset = offset + 4;// pivot 5-8
                bytes[offset++] = (byte)(random.nextInt(0xFF)); //pivot 9
                bytes[offset++] = (byte)(random.nextInt(0xFF)); //pivot 10
                System.arraycopy(key, 8, bytes, offset, 4); offset = offset + 4;//pivot 11-14
                bytes[offset++] = (byte)(random.nextInt(0xFF)); //pivot 15
                bytes[offset++] = (byte)(random.nextInt(0xFF)); //pivot 16
                bytes[offset++] = (byte)(random.nextInt(0xFF)); //pivot 17
                System.arraycopy(key, 12, bytes, offset, 4); offset = offset + 4;//pivot 18-21
                System.arraycopy(cipherText, 0, bytes, offset, cipherText.length); //pivot 22

                return Hex.toHex(bytes);
            }
            catch (Exception ignored) {
                return "";
            }
        }
    }

    /**
     * Appends key/value pairs straight into a byte stream, writing { before the first pair and a
     * comma before each later one. The closing brace is added only by getBytes.
     */
    private static class JSONBuilder {
        private static final byte[] open = "{".getBytes(StandardCharsets.UTF_8);
        private static final byte[] quotation = "\"".getBytes(StandardCharsets.UTF_8);
        private static final byte[] comma = ",".getBytes(StandardCharsets.UTF_8);
        private static final byte[] colon = ":".getBytes(StandardCharsets.UTF_8);
        private static final byte[] close = "}".getBytes(StandardCharsets.UTF_8);

        private final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        private int itemCount = 0;

        void write(byte[] key, byte[] value) {
            try {
                if (itemCount == 0) {
                    stream.write(open);
                }
                else {
                    stream.write(comma);
                }
                ++itemCount;
                stream.write(quotation);
                stream.write(key);
                stream.write(quotation);
                stream.write(colon);
                stream.write(quotation);
                stream.write(value);
                stream.write(quotation);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        void write(byte[] key, int value) {
            try {
                if (itemCount == 0) {
                    stream.write(open);
                }
                else {
                    stream.write(comma);
                }
                ++itemCount;
                stream.write(quotation);
                stream.write(key);
                stream.write(quotation);
                stream.write(colon);
                stream.write(Constants.getBytes(String.valueOf(value)));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns null when nothing was written. The stream is never reset, so each call appends
         * another }, and a second post on the same gateway would send "}}" at the end.
         */
        public byte[] getBytes() {
            try {
                if (itemCount > 0) {
                    stream.write(close);
                    stream.flush();
                    return stream.toByteArray();
                }
            }
            catch (Exception e) {
                Logout.e(tag, "exception in getBytes()", e);
                e.printStackTrace();
            }

            return null;
        }
    }
}
