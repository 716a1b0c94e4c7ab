/*
 * An image button that always measures itself as a square whose side is the smaller of the two
 * offered sizes.
 */
package com.BriteTor.Ta.UiComponents;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class PhotoItemButton extends RippleImageButton {
    public PhotoItemButton(Context context) {
        super(context);
    }
    public PhotoItemButton(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
    }
    public PhotoItemButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The spec modes are ignored, so a spec offering size 0 makes the button 0 by 0.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthSpecSize = View.MeasureSpec.getSize(widthMeasureSpec);
        final int heightSpecSize = View.MeasureSpec.getSize(heightMeasureSpec);
        final int size = Math.min(widthSpecSize, heightSpecSize);
        setMeasuredDimension(size, size);
    }
}
