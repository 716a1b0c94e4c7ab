package com.BriteTor.Ta.Utils;

import java.util.ArrayList;
import java.util.List;

public class StringTokenizer {
    private final List<String> tokens = new ArrayList<String>();
    private final String delimiter;

    /**
     * Only one delimiter-length step is assumed by callers. When the delimiter sits right at
     * begin, end equals begin, and the whole rest of the text is returned as one token, so the
     * constructor skips delimiters before each call.
     */
    private static String tokenize(String text, String delimter, int begin) {
        try {
            int end = text.indexOf(delimter, begin);
            if (end > begin) {
                return text.substring(begin, end);
            } else if (text.length() > begin) {
                return text.substring(begin);
            }
        } catch (Exception e) {
        }
        return "";
    }

    public interface Handler {
        void foreach(String token);
    }

    public StringTokenizer(String delimiter) {
        this.delimiter = delimiter;
    }

    /**
     * Delimiters in a row, leading or trailing, are skipped, and a null text gives no tokens.
     * "a,b,c" with "," gives a, b, c, and so do ",a,,b,,c".
     */
    public StringTokenizer(String text, String delimiter) {
        this.delimiter = delimiter;
        int begin = 0;
        while (true) {
            while (text != null && !delimiter.isEmpty() && text.startsWith(delimiter, begin)) begin += delimiter.length();
            String token = tokenize(text, delimiter, begin);
            if (token.equals("")) break;
            this.tokens.add(token);
            // Skips the token plus one character, which assumes a one-character delimiter.
            begin += token.length() + 1;
        }
    }

    public void append(String token) {
        this.tokens.add(token);
    }

    /**
     * Removes only the first equal token.
     */
    public void remove(String token) {
        this.tokens.remove(token);
    }

    public boolean contains(String token) {
        if (token == null) return false;

        for (String curToken : this.tokens) {
            if (token.equals(curToken)) return true;
        }

        return false;
    }

    public void foreach(Handler handler) {
        if (handler == null) return;

        for (String token : this.tokens) {
            handler.foreach(token);
        }
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();

        for (String token : this.tokens) {
            s.append(token).append(this.delimiter);
        }

        // Drops one trailing character. Tokens a and b give "a,b," and then "a,b", which is exact
        // only for a one-character delimiter.
        if (s.length() > 0) {
            s.setLength(s.length() - 1);
        }

        return s.toString();
    }
}
