/*
 * Subclass of TFXWhiteBoardView that adds no behaviour: each constructor forwards to the matching
 * parent constructor.
 */
package com.BriteTor.Ta.Main2.SharePages;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import com.BriteTor.Ta.TFXWhiteBoardView;

public class PhotoOverlayView extends TFXWhiteBoardView {
    public PhotoOverlayView(Context context) {
        super(context);
    }

    public PhotoOverlayView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoOverlayView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only delegates to the parent, so click handling is unchanged.
     */
    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
