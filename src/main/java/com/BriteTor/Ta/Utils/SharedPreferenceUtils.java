/*
 * Stores and reads string, string-set, boolean and int values in one private preference file,
 * which is opened again on every call. Writes use commit, so each put blocks until the value is
 * saved. Reads fall back to the given default when the key is missing or when any exception is
 * thrown.
 */
package com.BriteTor.Ta.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class SharedPreferenceUtils {
    private final String PREF_NAME = "con.BriteTor.Ta.pref";
    public static final String CONFERENCE_OPEN_NAME = "CONFERENCE_OPEN_NAME";
    /**
     * Static, so each new instance replaces the context that every instance uses.
     */
    static Context mContext;

    public SharedPreferenceUtils(Context context) {
        mContext = context;
    }

    public void put(String key, String value) {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, mContext.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(key, value);
        edit.commit();
    }

    public void put(String key, Set<String> valueSet) {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, mContext.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putStringSet(key, valueSet);
        edit.commit();
    }

    public void put(String key, boolean value) {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, mContext.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(key, value);
        edit.commit();
    }

    public void put(String key, int value) {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, mContext.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(key, value);
        edit.commit();
    }

    /**
     * A key stored under another type makes getString throw ClassCastException, and the catch
     * turns that into the default: for example, a key holding int 5 read here gives dftValue.
     */
    public String getValue(String key, String dftValue) {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, mContext.MODE_PRIVATE);
        try {
            return pref.getString(key, dftValue);
        } catch (Exception e) {
            return dftValue;
        }
    }

    public Set<String> getValue(String key, Set<String> dftValue) {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, mContext.MODE_PRIVATE);
        try {
            return pref.getStringSet(key, dftValue);
        } catch (Exception e) {
            return dftValue;
        }
    }

    public boolean getValue(String key, boolean dftValue) {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, mContext.MODE_PRIVATE);
        try {
            return pref.getBoolean(key, dftValue);
        } catch (Exception e) {
            return dftValue;
        }
    }

    /**
     * The same fallback applies here: a key holding the string "5" returns dftValue rather than 5.
     */
    public int getValue(String key, int dftValue) {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, mContext.MODE_PRIVATE);
        try {
            return pref.getInt(key, dftValue);
        } catch (Exception e) {
            return dftValue;
        }
    }
}
