/*
 * Reads and writes the text of views that are TextViews and ignores any other kind of view. A
 * write runs at once when called on the main looper's thread; otherwise it goes through
 * UiBehaviour.dispatch. Both main-thread and worker-thread callers can therefore use the same
 * methods.
 */
package com.BriteTor.Ta.Behaviour;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.BriteTor.Ta.Threading.UiBehaviour;

public final class BasicTextUiBehaviour {
    private BasicTextUiBehaviour() {}

    /**
     * Returns the trimmed text, so "  ab " becomes "ab", and all-blank text becomes an empty
     * string rather than the default. The default is used only for a non-TextView view or a null
     * getText().
     */
    public static @NonNull String getViewString(@NonNull final View view, @NonNull final String defaultValue) {
        String text = null;
        if (view instanceof TextView)
        {
            final CharSequence viewText = ((TextView) view).getText();
            if(viewText != null)
                text = viewText.toString().trim();
        }

        return (text != null) ? text : defaultValue;
    }

    public static void setViewString(@NonNull final View view, @StringRes final int idsString) {
        if (view instanceof TextView) {
            final TextView textView = (TextView)view;
            final UiBehaviour behaviour = UiBehaviour.instanceOf(() -> textView.setText(idsString));
            // Compares the current thread's looper with the main looper to decide whether the text
            // can be set in place.
            if (Looper.myLooper() == Looper.getMainLooper())
                behaviour.run();
            else
                behaviour.dispatch();
        }
    }

    public static void setViewString(@NonNull final View view, @NonNull final String text) {
        if (view instanceof TextView) {
            final TextView textView = (TextView)view;
            final UiBehaviour behaviour = UiBehaviour.instanceOf(() -> {
                // Turns a null text into an empty string before it reaches the TextView.
                if (text == null) {
                    textView.setText("");
                } else {
                    textView.setText(text);
                }
            });
            if (Looper.myLooper() == Looper.getMainLooper())
                behaviour.run();
            else
                behaviour.dispatch();
        }
    }
}
