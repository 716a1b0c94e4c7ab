/*
 * Text view that resizes its font so the whole text fits inside the padded view area, refitting
 * after measure, after text changes and after size changes. refitText binary-searches a pixel size
 * between 2 and 100 using a copy of the view's paint, then applies the largest size tried that
 * fit.
 */
package com.BriteTor.Ta;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

public class FontFitTextView extends AppCompatTextView {

    // Attributes
    private Paint mTestPaint;

    public FontFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialise();
    }

    public FontFitTextView(Context context) {
        super(context);
        initialise();
    }

    private void initialise() {
        mTestPaint = new Paint();
    }

    /**
     * Returns early while the width or height is 0 or less, for example before the first layout.
     * The range halves from 98 until it is at most 0.5, which takes eight probes, the first at 51.
     */
    private void refitText(final String text, final int textWidth, final int textHeight) {
        if ((textWidth <= 0) || (textHeight <= 0)) return;
        final int targetWidth = textWidth - this.getCompoundPaddingLeft() - this.getCompoundPaddingRight();
        final int targetHeight = textHeight - this.getCompoundPaddingBottom() - this.getCompoundPaddingTop();
        mTestPaint.set(this.getPaint());

        final float threshold = 0.5f; // How close we have to be
        float startFontSize = 2;
        float endFontSize = 100;
        float targetFontSize;
        while ((endFontSize - startFontSize) > threshold) {
            targetFontSize = (startFontSize + endFontSize) / 2;
            mTestPaint.setTextSize(targetFontSize);
            Rect bounds = new Rect();
            mTestPaint.getTextBounds(text, 0, text.length(), bounds);
            // Do we have a word that is too long?
            boolean isOverflow = (Math.abs(bounds.width()) >= targetWidth || Math.abs(bounds.height()) >= targetHeight);
            if (isOverflow == false) {
                startFontSize = targetFontSize;  // font fits fine, try bigger
            }
            else {
                endFontSize = targetFontSize; // failed, go lower
            }
        }
        // Use startFontSize because that's the one that worked
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, startFontSize);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Fits to the current width and height, which may still be those of the previous layout.
        refitText(this.getText().toString(), this.getWidth(), this.getHeight());
        super.setMeasuredDimension(this.getMeasuredWidth(), this.getMeasuredHeight());
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start,
                                 final int before, final int after) {
        refitText(text.toString(), this.getWidth(), this.getHeight());
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldwidth, int oldheight) {
        // Refits to the new size only when it differs from the old one.
        if (width != oldwidth || height != oldheight)
            refitText(this.getText().toString(), width, height);
    }
}
