/*
 * Offers Log-style v, d, i, w and e entry points, each taking a tag and message with an optional
 * Throwable; every body here is empty, so calls return at once with no output or side effect.
 */
package com.BriteTor.Ta.Utils;

public class Logout {

    public static void v(String TAG, String msg) {
    }

    public static void d(String TAG, String msg) {
    }

    public static void i(String TAG, String msg) {

    }

    public static void w(String TAG, String msg) {

    }

    public static void e(String TAG, String msg) {

    }

    public static void v(String TAG, String msg, Throwable e) {

    }

    public static void d(String TAG, String msg, Throwable e) {

    }

    public static void i(String TAG, String msg, Throwable e) {

    }

    public static void w(String TAG, String msg, Throwable e) {

    }

    public static void e(String TAG, String msg, Throwable e) {

    }
}
