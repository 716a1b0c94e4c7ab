/*
 * Base for pages that switch between visible and gone. show and hide set the visibility, then call
 * the subclass's showBehaviour or hideBehaviour. On the main thread this runs at once; from any
 * other thread it is handed to UiBehaviour.dispatch.
 */
package com.BriteTor.Ta.Main2.SharePages;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.BriteTor.Ta.Threading.UiBehaviour;
import com.BriteTor.Ta.UiComponents.NonOffAbleTabButton;

abstract class BaseView extends RelativeLayout implements NonOffAbleTabButton.IPage {
    public BaseView(Context context) {
        this(context, null);
    }

    public BaseView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BaseView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void show() {
        UiBehaviour b = new UiBehaviour() {
            @Override
            public void run() {
                setVisibility(VISIBLE);
                showBehaviour();
            }
        };

        // Comparing loopers tells whether this is the UI thread; running inline there keeps the
        // change synchronous for the caller.
        if (Looper.getMainLooper() == Looper.myLooper()) b.run();
        else b.dispatch();
    }

    protected abstract void showBehaviour();

    @Override
    public void hide() {
        UiBehaviour b = new UiBehaviour() {
            @Override
            public void run() {
                // GONE rather than INVISIBLE, so the hidden page also gives up its layout space.
                setVisibility(GONE);
                hideBehaviour();
            }
        };

        if (Looper.getMainLooper() == Looper.myLooper()) b.run();
        else b.dispatch();
    }

    protected abstract void hideBehaviour();
}
