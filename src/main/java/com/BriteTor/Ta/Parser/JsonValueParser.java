/*
 * Reads typed values out of an org.json JSONObject and returns a fallback instead of throwing. The
 * float, long and int getters take the field's text through getString, which trims it, and then
 * parse that text. A missing field becomes "", which fails to parse, so the caller gets the
 * default. Date getters parse the raw string with a SimpleDateFormat and fall back to the current
 * time unless a default is given. The object and array getters return null on failure, and put
 * prints any exception instead of throwing it.
 */
package com.BriteTor.Ta.Parser;

import com.BriteTor.Ta.Utils.Logout;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonValueParser {

    /**
     * A failed put is printed and dropped, so callers cannot tell whether the value was stored.
     */
    public static void put(final JSONObject object, final String name, final Object value) {
        try {
            object.put(name, value);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static float getFloat(final JSONObject object, final String name) {
        return getFloat(object, name, 0f);
    }

    /**
     * For example, a field holding " 3.5 " is trimmed to "3.5" and gives 3.5f, while a missing or
     * non-numeric field throws inside the try and gives defaultValue.
     */
    public static float getFloat(final JSONObject object, final String name, final float defaultValue) {
        try {
            return Float.parseFloat(getString(object, name));
        }
        catch (Exception e) {
            return defaultValue;
        }
    }


    public static long getLong(final JSONObject object, final String name) {
        return getLong(object, name, 0L);
    }

    /**
     * Text with a decimal point, such as "3.0", or a value outside the long range makes parseLong
     * throw, so both cases give defaultValue.
     */
    public static long getLong(final JSONObject object, final String name, final long defaultValue) {
        try {
            return Long.parseLong(getString(object, name));
        }
        catch (Exception e) {
            return defaultValue;
        }
    }


    public static long getDate(final JSONObject object, final String name) {
        return getDate(object, name, "yyyy-MM-dd HH:mm:ss", System.currentTimeMillis());
    }

    public static long getDate(final JSONObject object, final String name, final String format) {
        return getDate(object, name, format, System.currentTimeMillis());
    }

    public static long getDate(final JSONObject object, final String name, final long defaultValue) {
        return getDate(object, name, "yyyy-MM-dd HH:mm:ss", defaultValue);
    }

    /**
     * Unlike getString, the value is not trimmed before parsing. A new formatter is built on each
     * call and reads the text in the device's default locale and time zone. A missing field or
     * text that does not match the pattern gives defaultValue.
     */
    public static long getDate(final JSONObject object, final String name, final String format, final long defaultValue) {
        try {
            final String value = object.getString(name);
            final DateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());
            return formatter.parse(value).getTime();
        }
        catch (Exception e) {
            return defaultValue;
        }
    }


    public static boolean getBoolean(final JSONObject object, final String name) {
        return getBoolean(object, name, false);
    }

    /**
     * Boolean.parseBoolean never throws. Any text other than "true" (any case) gives false; a
     * missing field yields defaultValue.
     */
    public static boolean getBoolean(final JSONObject object, final String name, final boolean defaultValue) {
        try {
            return Boolean.parseBoolean(getString(object, name, String.valueOf(defaultValue)));
        }
        catch (Exception e) {
            return defaultValue;
        }
    }


    public static int getInteger(final JSONObject object, final String name) {
        return getInteger(object, name, 0);
    }

    /**
     * Integer.parseInt accepts only whole numbers within int range, so "3.0" or a value too large
     * for an int gives defaultValue.
     */
    public static int getInteger(final JSONObject object, final String name, final int defaultValue) {
        try {
            return Integer.parseInt(getString(object, name));
        }
        catch (Exception e) {
            return defaultValue;
        }
    }


    public static String getString(final JSONObject object, final String name) {
        return getString(object, name, "");
    }

    /**
     * Only JSONException is caught here, which covers a missing field. A present value is trimmed,
     * so "  abc " comes back as "abc".
     */
    public static String getString(final JSONObject object, final String name, final String defaultValue) {
        try {
            return object.getString(name).trim();
        }
        catch (JSONException e) {
            return defaultValue;
        }
    }


    /**
     * This getter differs from the other lookups: it checks for a null object and logs the
     * JSONException. In every failure case it returns null.
     */
    public static JSONObject getJSONObject(final JSONObject object, final String name) {
        try {
            if (object != null) {
                return object.getJSONObject(name);
            }
        }
        catch (JSONException e) {
            Logout.e("JsonValueParser", "exception in getJSONObject()", e);
        }
        return null;
    }

    /**
     * Any JSONException, such as a missing field or a value that is not an array, returns null
     * without logging.
     */
    public static JSONArray getJSONArray(final JSONObject object, final String name) {
        try {
            return object.getJSONArray(name);
        }
        catch (JSONException e) {
            return null;
        }
    }

    /**
     * Any JSONException from the array lookup, including a non-object element, returns null.
     */
    public static JSONObject getJSONObject(final JSONArray array, final int index) {
        try {
            return array.getJSONObject(index);
        }
        catch (JSONException e) {
            return null;
        }
    }

}
