/*
 * Static helpers that check a string against an http/https URL pattern, split a query string into
 * key-value pairs, and build java.net.URL objects, giving null when construction fails.
 */
package com.BriteTor.Ta.Utils;

import java.net.URL;
import java.util.HashMap;

public class UrlUtil {
    public static boolean IsValidURL(String url){
        // matches requires the whole string to fit the pattern; a null url throws
        // NullPointerException.
        return url.matches("^(https?)://([^:/\\s]+)(:([0-9]*))?((/[^\\s//]+)*)?([^\\?\\s])?$");
    }

    public static HashMap<String, String> parseParamFromQueryString(String query) {
        if (query == null)
            return null;

        HashMap<String, String> params = new HashMap<>();
        // For example, "a=1&b=2=3&c" gives {a=1, b=2}: text after a second '=' is dropped, a part
        // with no '=' is skipped, a later duplicate key wins, and nothing is URL-decoded.
        String[] splited = query.split("&");
        for (String e : splited) {
            String[] pair = e.split("=");
            if (pair.length >= 2)
                params.put(pair[0], pair[1]);
        }

        return params;
    }

    public static URL makeURL(String url) {
        URL newURL = null;
        try {
            newURL = new URL(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newURL;
    }

    public static URL makeURL(String url, String[] itemPath) {
        URL newURL = null;
        try {
            if (itemPath == null)
                return new URL(url.trim());

            StringBuilder sb = new StringBuilder(url.trim());
            for (String e : itemPath) {
                // separate each path item from what has been built so far
                if (sb.length() == 0 || sb.charAt(sb.length() - 1) != '/')
                    sb.append("/");
                if (e != null)
                    sb.append(e.toString());
                else
                    sb.append(" ");
            }

            newURL = new URL(sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newURL;
    }
}
