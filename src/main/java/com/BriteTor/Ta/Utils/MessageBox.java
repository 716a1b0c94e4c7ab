/*
 * Builds an AlertDialog through chained setters and shows it from show. Each text is held as an
 * Object that is either an Integer resource id or a CharSequence, and show picks the matching
 * builder call by its type. Every button listener set here is wrapped in Delegate, so the dialog
 * is dismissed after the caller's handler runs. The dialog is built non-cancelable, so only its
 * buttons close it.
 */
package com.BriteTor.Ta.Utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.view.View;

import com.BriteTor.Ta.R;
import com.BriteTor.Ta.Threading.UiBehaviour;

public final class MessageBox {
    /**
     * Either an Integer resource id or a CharSequence; if left null, show sets no title.
     */
    private Object title = null;
    private Object message = null;
    private View view = null;
    /**
     * If the positive text is null, show adds a default OK button that only dismisses the dialog.
     */
    private Object positive = null;
    private OnClickListener positiveHandler = null;
    private Object neutral = null;
    private OnClickListener neutralHandler = null;
    private Object negative = null;
    private OnClickListener negativeHandler = null;

    /**
     * Called with the created dialog after create and just before dialog.show().
     */
    private OnCreateListener onCreateListener = null;

    private final Context context;

    private MessageBox(Context context) {
        this.context = context;
    }

    public static MessageBox create(Context context) {
        return new MessageBox(context);
    }

    public MessageBox setTitle(Integer resourceId) {
        title = resourceId;
        return this;
    }

    public MessageBox setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    public MessageBox setMessage(Integer resourceId) {
        message = resourceId;
        return this;
    }

    public MessageBox setMessage(CharSequence message) {
        this.message = message;
        return this;
    }

    public MessageBox setView(View view) {
        this.view = view;
        return this;
    }

    /**
     * The handler may be null, and Delegate then only dismisses; a later call replaces both the
     * text and the handler.
     */
    public MessageBox setPositiveButton(Integer buttonTextResourceId, OnClickListener handler) {
        this.positive = buttonTextResourceId;
        this.positiveHandler = new Delegate(handler);
        return this;
    }

    public MessageBox setPositiveButton(CharSequence buttonText, OnClickListener handler) {
        this.positive = buttonText;
        this.positiveHandler = new Delegate(handler);
        return this;
    }

    public MessageBox setNeutralButton(Integer buttonTextResourceId, OnClickListener handler) {
        this.neutral = buttonTextResourceId;
        this.neutralHandler = new Delegate(handler);
        return this;
    }

    public MessageBox setNeutralButton(CharSequence buttonText, OnClickListener handler) {
        this.neutral = buttonText;
        this.neutralHandler = new Delegate(handler);
        return this;
    }

    public MessageBox setNegativeButton(Integer buttonTextResourceId, OnClickListener handler) {
        this.negative = buttonTextResourceId;
        this.negativeHandler = new Delegate(handler);
        return this;
    }

    public MessageBox setNegativeButton(CharSequence buttonText, OnClickListener handler) {
        this.negative = buttonText;
        this.negativeHandler = new Delegate(handler);
        return this;
    }

    public MessageBox setOnCreateListener(OnCreateListener listener) {
        this.onCreateListener = listener;
        return this;
    }

    public void show() {
        // All building happens inside this lambda, which is handed to UiBehaviour and dispatched;
        // any exception in it is caught below rather than reaching the caller of show.
        UiBehaviour.instanceOf(() -> {
            try {
                AlertDialog.Builder builderDialog = new AlertDialog.Builder(this.context);

                if (this.title != null) {
                    // instanceof picks the resource-id or text overload; the setters only ever
                    // store one of these two types.
                    if (this.title instanceof Integer)
                        builderDialog.setTitle((Integer) this.title);
                    else if (this.title instanceof CharSequence)
                        builderDialog.setTitle((CharSequence) this.title);
                }
                if (this.message != null) {
                    if (this.message instanceof Integer)
                        builderDialog.setMessage((Integer) this.message);
                    else if (this.message instanceof CharSequence)
                        builderDialog.setMessage((CharSequence) this.message);
                }

                if (this.view != null)
                    builderDialog.setView(this.view);

                if (this.positive != null) {
                    if (this.positive instanceof Integer)
                        builderDialog.setPositiveButton((Integer) this.positive, positiveHandler);
                    else if (this.positive instanceof CharSequence)
                        builderDialog.setPositiveButton((CharSequence) this.positive, positiveHandler);
                } else {
                    // With no positive text set, an OK button from R.string.ids_app_ok is added;
                    // its listener is not wrapped in Delegate and dismisses the dialog itself.
                    builderDialog.setPositiveButton(R.string.ids_app_ok, (DialogInterface di, int i) -> di.dismiss());
                }

                // Neutral and negative buttons appear only when their text was set.
                if (this.neutral != null) {
                    if (this.neutral instanceof Integer)
                        builderDialog.setNeutralButton((Integer) this.neutral, neutralHandler);
                    else if (this.neutral instanceof CharSequence)
                        builderDialog.setNeutralButton((CharSequence) this.neutral, neutralHandler);
                }

                if (this.negative != null) {
                    if (this.negative instanceof Integer)
                        builderDialog.setNegativeButton((Integer) this.negative, negativeHandler);
                    else if (this.negative instanceof CharSequence)
                        builderDialog.setNegativeButton((CharSequence) this.negative, negativeHandler);
                }

                // setCancelable(false) keeps back presses and outside taps from closing the
                // dialog, so pressing a button is the only way to close it.
                AlertDialog dialog = builderDialog.setCancelable(false).create();

                if (this.onCreateListener != null)
                    this.onCreateListener.onCreate(dialog);

                dialog.show();
            } catch (Exception e) {
                // Logout.e has an empty body, so a failure here is dropped without any log output.
                Logout.e("MessageBox", "exception in MessageBox.show()", e);
            }
        }).dispatch();
    }

    public interface OnCreateListener {
        void onCreate(DialogInterface dialog);
    }

    /**
     * Wraps a caller's listener so the dialog is dismissed after it runs, even when the listener
     * is null.
     */
    private static class Delegate implements OnClickListener {

        private final OnClickListener handler;

        Delegate(OnClickListener handler) {
            this.handler = handler;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (this.handler != null) {
                this.handler.onClick(dialog, which);
            }
            // Runs after the handler, so the handler still sees the dialog open.
            dialog.dismiss();
        }
    }
}
