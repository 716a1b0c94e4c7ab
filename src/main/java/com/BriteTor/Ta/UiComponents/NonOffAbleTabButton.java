/*
 * A tab button view that fills itself with a state color and draws an optional icon and text
 * centred together as one group, and stays on once checked. A click on a checked button only plays
 * the click sound, so turning it off takes a direct call to setChecked, toggle or restoreStatus.
 * Two DrawSet instances hold the colors, text size and pre-rendered icon bitmap for each state,
 * and onDraw picks one by the checked flag. A change of checked state clears the alert flag,
 * notifies registered listeners and shows or hides the attached IPage. Icon offsets depend on both
 * icon width and whether text is empty, so setText and the drawable setters each recompute them,
 * and iconMargin must already be set when they run.
 */
package com.BriteTor.Ta.UiComponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import com.BriteTor.Ta.R;
import com.BriteTor.Ta.Utils.Constants;

import java.util.ArrayList;
import java.util.Collection;

public class NonOffAbleTabButton extends View implements Checkable, View.OnClickListener {
    final String TAG = "NonOffAbleTabButton";

    /**
     * Shown when this button becomes checked and hidden when it becomes unchecked, through
     * setChecked or restoreStatus.
     */
    public interface IPage {
        void show();
        void hide();
    }

    /**
     * Called only by setChecked after a real change, never by restoreStatus.
     */
    public interface OnCheckedChangedListener {
        void onCheckedChanged(NonOffAbleTabButton sender, boolean isChecked);
    }

    /**
     * Drawing values for one checked state. iconRect is the bitmap's own size at the origin and
     * serves as the source rectangle; iconBound is the destination, recomputed on every draw.
     */
    private final class DrawSet {
        int textColor;
        int backgroundColor;
        float textSize;
        Drawable drawable;
        Bitmap bitmap;
        private final Rect iconRect = new Rect();
        private final Rect iconBound = new Rect();
        /**
         * Half of icon width plus iconMargin when text is non-empty: how far the icon pushes the
         * icon-and-text group off centre.
         */
        private float iconHalfOffset;
        private float iconHalfHeight;

        DrawSet(final float defaultTextSizeSp, final int defaultTextColor, final int defaultBackgroundColor) {
            textSize = defaultTextSizeSp;
            textColor = defaultTextColor;
            backgroundColor = defaultBackgroundColor;
        }
    }

    /**
     * Both flags are read and written only under this object's monitor. Invalidation, listener
     * calls and page calls happen outside the lock.
     */
    private final class SynchronizedValue {
        private boolean isChecked = false;
        private boolean isAlerted = false;

        SynchronizedValue() {
        }
    }


    public static final float DefaultIconMarginDip = 8.0f;
    public static final int DefaultTextColorChecked = Color.rgb(0xFF, 0xFF, 0xFF);
    public static final int DefaultTextColorUnchecked = Color.rgb(0xAC, 0xAC, 0xAC);
    public static final int DefaultBackgroundColorChecked = Color.rgb(0x7A, 0xB9, 0x29);
    public static final int DefaultBackgroundColorUnchecked =  Color.rgb(0xFC, 0xFC, 0xFC);
    public static final float DefaultTextSizeSp = 15.0f;
    public static final boolean DefaultStatusOfIsChecked = false;
    public static final boolean DefaultStatusOfIsAlerted = false;

    private final DrawSet drawSetChecked;
    private final DrawSet drawSetUnchecked;
    /**
     * Shared by background, text and bitmap drawing; color and text size are set again on each
     * draw.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Drawable drawableAlert = null;
    private Bitmap bitmapAlert = null;
    private String text = "";
    /**
     * Reused on each draw to hold the measured text bounds.
     */
    private final Rect textBound = new Rect();
    /**
     * Guarded by its own monitor; duplicates are kept out by addOnCheckedChangedListener.
     */
    private final Collection<OnCheckedChangedListener> onCheckedChangedListeners = new ArrayList<>();
    private IPage page = null;
    private final SynchronizedValue synchronizedValue = new SynchronizedValue();
    /**
     * The View's own click listener slot always holds this; callers' listeners are stored here
     * instead.
     */
    private OnClickListener externalOnClickListener = null;
    /**
     * Gap in pixels between icon and text, counted only when text is non-empty.
     */
    private float iconMargin;

    public NonOffAbleTabButton(final Context context) {
        this(context, null);
    }

    public NonOffAbleTabButton(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        this.drawSetChecked = new DrawSet(DefaultTextSizeSp, DefaultTextColorChecked, DefaultBackgroundColorChecked);
        this.drawSetUnchecked = new DrawSet(DefaultTextSizeSp, DefaultTextColorUnchecked, DefaultBackgroundColorUnchecked);

        // Registers through super because the overridden setOnClickListener would only store the
        // listener, not install it.
        super.setClickable(true);
        super.setOnClickListener(this);

        int imageMargin = (int) Constants.convertDipToPx(context, DefaultIconMarginDip);
        // Both states start with a zero-size icon until a drawable is set.
        final Rect sizeBound = this.drawSetChecked.iconRect;
        sizeBound.set(0,0,0,0);
        this.drawSetChecked.iconHalfOffset = 0;
        this.drawSetChecked.iconHalfHeight = 0;
        this.drawSetUnchecked.iconRect.set(sizeBound);
        this.drawSetUnchecked.iconHalfOffset = 0;
        this.drawSetUnchecked.iconHalfHeight = 0;

        Drawable drawableChecked = null;
        Drawable drawableUnchecked = null;
        String text = null;
        boolean isChecked = DefaultStatusOfIsChecked;
        boolean isAlerted = DefaultStatusOfIsAlerted;
        int backgroundColorChecked = DefaultBackgroundColorChecked;
        int backgroundColorUnchecked = DefaultBackgroundColorUnchecked;
        int textColorChecked = DefaultTextColorChecked;
        int textColorUnchecked = DefaultTextColorUnchecked;
        TypedArray typedArray = null;
        Drawable drawableAlert = null;
        try {
            if (attributeSet != null) {
                // attributes are read by their index in R.styleable.NonOffAbleTabButton
                typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.NonOffAbleTabButton);

                if (typedArray.hasValue(5)) {
                    drawableChecked = typedArray.getDrawable(5);
                }
                if (typedArray.hasValue(4)) {
                    drawableUnchecked = typedArray.getDrawable(4);
                }
                if (typedArray.hasValue(9)) {
                    // Replaces the dip-based default with the attribute's pixel value.
                    imageMargin = typedArray.getLayoutDimension(9, imageMargin);
                }
                if (typedArray.hasValue(10)) {
                    text = typedArray.getString(10);
                }

                if (typedArray.hasValue(8)) {
                    isChecked = typedArray.getBoolean(8, DefaultStatusOfIsChecked);
                }

                if (typedArray.hasValue(1)) {
                    backgroundColorChecked = typedArray.getColor(1, DefaultBackgroundColorChecked);
                }
                if (typedArray.hasValue(0)) {
                    backgroundColorUnchecked = typedArray.getColor(0, DefaultBackgroundColorUnchecked);
                }

                if (typedArray.hasValue(12)) {
                    textColorChecked = typedArray.getColor(12, DefaultBackgroundColorChecked);
                }
                if (typedArray.hasValue(11)) {
                    textColorUnchecked = typedArray.getColor(11, DefaultBackgroundColorUnchecked);
                }
                if (typedArray.hasValue(3)) {
                    drawableAlert = typedArray.getDrawable(3);
                }

                if (typedArray.hasValue(7)) {
                    isAlerted = typedArray.getBoolean(7, DefaultStatusOfIsAlerted);
                }
            }

        } catch (final Exception exception) {
            exception.printStackTrace();
        } finally {
            if (typedArray != null) typedArray.recycle();

            // Must come before the drawable setters and setText, which read iconMargin into
            // iconHalfOffset.
            this.iconMargin = imageMargin;
            // text is still "" here, so these offsets leave out the margin; setText below adds it
            // when the attribute text is non-empty.
            this.setDrawableChecked(drawableChecked);
            this.setDrawableUnchecked(drawableUnchecked);
            this.setDrawableAlert(drawableAlert);
            this.setText(text);
            // Checking clears the alert flag, so setAlerted has to follow for the alert attribute
            // to survive.
            this.setChecked(isChecked);
            this.setAlerted(isAlerted);

            // Colors are written straight into the draw sets, skipping the setters' change checks.
            this.drawSetChecked.backgroundColor = backgroundColorChecked;
            this.drawSetUnchecked.backgroundColor = backgroundColorUnchecked;
            this.drawSetChecked.textColor = textColorChecked;
            this.drawSetUnchecked.textColor = textColorUnchecked;
        }
    }

    public String getText() {
        return this.text;
    }
    /**
     * Null becomes "". A changed value recomputes both offsets, since the margin applies only with
     * text. Example: a 24 px icon with a 16 px margin gives 20 for "Home" and 12 for "".
     */
    public void setText(final String text) {
        if (text == null) {
            this.setText("");
            return;
        }

        if (!this.text.equals(text)) {
            this.text = text;
            this.drawSetChecked.iconHalfOffset = (this.drawSetChecked.iconRect.width() + (!this.text.isEmpty() ? this.iconMargin : 0)) / 2;
            this.drawSetUnchecked.iconHalfOffset = (this.drawSetUnchecked.iconRect.width() + (!this.text.isEmpty() ? this.iconMargin : 0)) / 2;
            this.invalidate();
        }
    }

    public int getBackgroundColorChecked() {
        return this.drawSetChecked.backgroundColor;
    }
    public int getBackgroundColorUnchecked() {
        return this.drawSetUnchecked.backgroundColor;
    }
    public void setBackgroundColorChecked(final int color) {
        if (this.getBackgroundColorChecked() != color) {
            this.drawSetChecked.backgroundColor = color;
            this.invalidate();
        }
    }
    public void setBackgroundColorUnchecked(final int color) {
        if (this.getBackgroundColorUnchecked() != color) {
            this.drawSetUnchecked.backgroundColor = color;
            this.invalidate();
        }
    }

    public Drawable getDrawableChecked() {
        return this.drawSetChecked.drawable;
    }
    /**
     * Renders the drawable once into a bitmap at its intrinsic size, and onDraw draws only that
     * bitmap. Later changes to the drawable appear only after it is set again. Bitmap.createBitmap
     * rejects sizes of zero or less, so the drawable needs a positive intrinsic width and height.
     */
    public void setDrawableChecked(final Drawable drawable) {
        // Detaches the previous drawable so it no longer invalidates this view.
        if (this.getDrawableChecked() != null) {
            this.getDrawableChecked().setCallback(null);
        }

        this.drawSetChecked.drawable = drawable;
        if (this.drawSetChecked.drawable != null) {
            this.drawSetChecked.drawable.setCallback(this);

            final int width = this.drawSetChecked.drawable.getIntrinsicWidth();
            final int height = this.drawSetChecked.drawable.getIntrinsicHeight();
            this.drawSetChecked.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            final Canvas canvas = new Canvas(this.drawSetChecked.bitmap);
            this.drawSetChecked.drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            this.drawSetChecked.drawable.draw(canvas);

            this.drawSetChecked.iconRect.set(0,0, canvas.getWidth(), canvas.getHeight());
            this.drawSetChecked.iconHalfHeight = canvas.getHeight() / 2;
            this.drawSetChecked.iconHalfOffset = (canvas.getWidth() + (this.text != null && !this.text.isEmpty() ? this.iconMargin : 0)) / 2;
        } else {
            this.drawSetChecked.bitmap = null;
            this.drawSetChecked.iconRect.set(0, 0, 0, 0);
            this.drawSetChecked.iconHalfHeight = 0;
            // With no icon, the offset is half the margin when text is present: a 16 px margin
            // gives 8.
            this.drawSetChecked.iconHalfOffset = (this.text != null && !this.text.isEmpty() ? this.iconMargin : 0) / 2;
        }

        this.invalidate();
    }
    public Drawable getDrawableUnchecked() {
        return this.drawSetUnchecked.drawable;
    }
    /**
     * Same steps as setDrawableChecked, for the unchecked state.
     */
    public void setDrawableUnchecked(final Drawable drawable) {
        if (this.getDrawableUnchecked() != null) {
            this.getDrawableUnchecked().setCallback(null);
        }

        this.drawSetUnchecked.drawable = drawable;
        if (this.drawSetUnchecked.drawable != null) {
            this.drawSetUnchecked.drawable.setCallback(this);

            final int width = this.drawSetUnchecked.drawable.getIntrinsicWidth();
            final int height = this.drawSetUnchecked.drawable.getIntrinsicHeight();
            this.drawSetUnchecked.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            final Canvas canvas = new Canvas(this.drawSetUnchecked.bitmap);
            this.drawSetUnchecked.drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            this.drawSetUnchecked.drawable.draw(canvas);

            this.drawSetUnchecked.iconRect.set(0,0, canvas.getWidth(), canvas.getHeight());
            this.drawSetUnchecked.iconHalfHeight = canvas.getHeight() / 2;
            this.drawSetUnchecked.iconHalfOffset = (canvas.getWidth() + (this.text != null && !this.text.isEmpty() ? this.iconMargin : 0)) / 2;
        } else {
            this.drawSetUnchecked.bitmap = null;
            this.drawSetUnchecked.iconRect.set(0, 0, 0, 0);
            this.drawSetUnchecked.iconHalfHeight = 0;
            this.drawSetUnchecked.iconHalfOffset = (this.text != null && !this.text.isEmpty() ? this.iconMargin : 0) / 2;
        }

        this.invalidate();
    }

    public Drawable getDrawableAlert() {
        return this.drawableAlert;
    }
    /**
     * Rendered once like the icons. There are no size fields because onDraw draws this bitmap into
     * the current icon's rectangles.
     */
    public void  setDrawableAlert(final Drawable drawable) {
        if (this.getDrawableAlert() != null) {
            this.getDrawableAlert().setCallback(null);
        }
        this.drawableAlert = drawable;
        if (this.drawableAlert != null) {
            this.drawableAlert.setCallback(this);

            final int width = this.drawableAlert.getIntrinsicWidth();
            final int height = this.drawableAlert.getIntrinsicHeight();
            this.bitmapAlert = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            final Canvas canvas = new Canvas(this.bitmapAlert);
            this.drawableAlert.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            this.drawableAlert.draw(canvas);
        } else {
            this.bitmapAlert = null;
        }

        this.invalidate();
    }

    /**
     * Counts only the caller's listener, not the internal one that toggles the state.
     */
    @Override
    public final boolean hasOnClickListeners() {
        return this.externalOnClickListener != null;
    }

    @Override
    public final void setOnClickListener(final OnClickListener listener) {
        this.externalOnClickListener = listener;
    }

    /**
     * The caller's listener runs first, so it still sees the state from before the toggle.
     */
    @Override
    public void onClick(final View view) {
        if (this.externalOnClickListener != null) {
            this.externalOnClickListener.onClick(view);
        }

        this.toggle();
    }


    /**
     * When checked, this plays the sound and returns true without calling super, so onClick and
     * toggle never run and the button stays on. When unchecked, super reaches onClick, whose
     * toggle checks it.
     */
    @Override
    public boolean performClick() {
        if (this.isChecked()) {
            this.playSoundEffect(android.view.SoundEffectConstants.CLICK);
            return true;
        } else {
            return super.performClick();
        }
    }

    /**
     * Bypasses performClick, so this can still turn a checked button off.
     */
    @Override
    public void toggle() {
        this.setChecked(this.isChecked() == false);
    }

    @Override
    public boolean isChecked() {
        synchronized (this.synchronizedValue) {
            return this.synchronizedValue.isChecked;
        }
    }

    @Override
    public void setChecked(final boolean isChecked) {
        // The compare and set happen under the lock, and the flag records whether the
        // notifications below should run.
        boolean changed = false;
        synchronized (this.synchronizedValue) {
            if (this.synchronizedValue.isChecked != isChecked) {
                changed = true;
                this.synchronizedValue.isChecked = isChecked;
                // Every change of checked state also clears the alert.
                this.synchronizedValue.isAlerted = false;
            }
        }

        if (changed) {
            this.invalidate();
            this.invokeOnCheckedChanged();

            if (this.page != null) {
                if (isChecked) {
                    this.page.show();
                } else {
                    this.page.hide();
                }
            }
        }
    }
    /**
     * Sets the state with no change check, no listener calls and no effect on the alert flag. The
     * page is shown or hidden even if the state was already the same.
     */
    public void restoreStatus(boolean isChecked) {
        synchronized (this.synchronizedValue) {
            this.synchronizedValue.isChecked = isChecked;
        }
        this.invalidate();

        if (this.page != null) {
            if (isChecked) {
                this.page.show();
            } else {
                this.page.hide();
            }
        }
    }

    /**
     * The contains check uses equals, so adding the same listener twice has no effect. A single
     * null entry can be stored but is skipped when listeners are called.
     */
    public void addOnCheckedChangedListener(final OnCheckedChangedListener listener) {
        synchronized (this.onCheckedChangedListeners) {
            if (!this.onCheckedChangedListeners.contains(listener)) {
                this.onCheckedChangedListeners.add(listener);
            }
        }
    }
    public void removeOnCheckedChangedListener(final OnCheckedChangedListener listener) {
        synchronized (this.onCheckedChangedListeners) {
            if (this.onCheckedChangedListeners.contains(listener)) {
                this.onCheckedChangedListeners.remove(listener);
            }
        }
    }
    /**
     * Iterates over a copy, so a listener may add or remove listeners during its callback without
     * breaking the loop. Each listener reads isChecked at the moment it is called.
     */
    protected void invokeOnCheckedChanged() {
        synchronized (this.onCheckedChangedListeners) {
            for (final OnCheckedChangedListener listener : new ArrayList<>(this.onCheckedChangedListeners)) {
                if (listener != null) {
                    listener.onCheckedChanged(this, this.isChecked());
                }
            }
        }
    }

    public boolean isAlerted() {
        synchronized (this.synchronizedValue) {
            return this.synchronizedValue.isAlerted;
        }
    }
    /**
     * The flag stays set until cleared here or by a change of checked state in setChecked.
     */
    public void setAlerted(final boolean isAlerted) {
        boolean changed = false;
        synchronized (this.synchronizedValue) {
            if (this.synchronizedValue.isAlerted != isAlerted) {
                changed = true;
                this.synchronizedValue.isAlerted = isAlerted;
            }
        }
        if (changed) {
            this.invalidate();
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // The checked flag alone chooses colors, text size and icon.
        final DrawSet drawSet = this.isChecked() ? this.drawSetChecked : this.drawSetUnchecked;

        final float width = this.getMeasuredWidth();
        final float height = this.getMeasuredHeight();

        this.paint.setColor(drawSet.backgroundColor);
        // The sp size is converted to pixels on every draw.
        this.paint.setTextSize(Constants.convertSpToPx(this.getContext(), drawSet.textSize));
        canvas.drawRect(0,0,width, height, this.paint);

        // Measured with the text size just set, so the bounds match the drawn text.
        this.paint.getTextBounds(this.text, 0, this.text.length(), this.textBound);

        final float halfWidth = width/2;
        final float halfHeight = height/2;
        final float halfTextWidth = this.textBound.width()/2;
        final float halfTextHeight = this.textBound.height()/2;
        float iconOffset = this.onDrawIcon(canvas, drawSet, halfWidth, halfHeight, halfTextWidth);

        this.paint.setColor(drawSet.textColor);
        // The x value reduces to halfWidth - halfTextWidth + iconOffset. With width 200, text
        // width 60 and offset 20, text starts at 90. The y value puts the baseline half the text
        // height below the middle.
        canvas.drawText(
                this.text,
                halfWidth - (halfTextWidth + iconOffset) + iconOffset *2,
                halfHeight + halfTextHeight, this.paint);
    }


    /**
     * Places the icon left of the text so that the icon, gap and text together are centred. The
     * alert bitmap is drawn over the icon using the same rectangles. Returns the offset that
     * onDraw uses to push the text right.
     */
    private float onDrawIcon(
            final Canvas canvas,
            final DrawSet drawSet,
            final float halfWidth,
            final float halfHeight,
            final float halfTextWidth) {
        // Example: halfWidth 100, offset 20, halfTextWidth 30 give left 50. A 24 px icon then
        // spans 50 to 74, leaving a 16 px gap before text at 90.
        final int iconLeft = (int)(halfWidth - (drawSet.iconHalfOffset + halfTextWidth));
        final int iconTop = (int)(halfHeight - drawSet.iconHalfHeight);
        drawSet.iconBound.set(
                iconLeft, iconTop,
                iconLeft + drawSet.iconRect.width(), iconTop + drawSet.iconRect.height());

        if (canvas != null && drawSet.bitmap != null) {
            canvas.drawBitmap(drawSet.bitmap, drawSet.iconRect, drawSet.iconBound, this.paint);
        }

        if (canvas != null && this.isAlerted() && this.bitmapAlert != null) {
            canvas.drawBitmap(this.bitmapAlert, drawSet.iconRect, drawSet.iconBound, this.paint);
        }

        return drawSet.iconHalfOffset;
    }

    public IPage getPage() {
        return this.page;
    }
    /**
     * Does not show or hide the page for the current state; that happens only on the next
     * setChecked or restoreStatus.
     */
    public void setPage(final IPage page) {
        this.page = page;
    }
}
