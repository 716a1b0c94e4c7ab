/*
 * Custom view that draws one line of text with a chosen size, colour, style and alignment, taken
 * from XML attributes or setters. Setters store values in fields and then invalidate or request
 * layout. onMeasure copies those fields into the inner Paint and measures the text bounds,
 * onLayout turns the bounds into a drawing anchor, and onDraw draws the text at that anchor.
 * Drawing therefore relies on a measure and a layout having run since the last change to text,
 * size, style or alignment.
 */
package com.BriteTor.Ta.UiComponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.BriteTor.Ta.R;

public class TextButton extends View {
    public static final float DefaultTextSizeSp = 16.0f;
    public static final int DefaultTextColor = Color.rgb(0x7a, 0xb9, 0x29);
    public static final String DefaultTextString = "TEXT BUTTON";
    public static final int TextStyle_Normal = Typeface.NORMAL;
    public static final int TextStyle_Bold = Typeface.BOLD;
    public static final int TextStyle_Italic = Typeface.ITALIC;
    /**
     * Typeface styles use bit 1 for bold and bit 2 for italic, so 4 is a free bit that this view
     * reads as underline; a style of 5 means bold and underlined.
     */
    public static final int TextStyle_Underlined = 4;
    public static final int TextAlign_Normal = 0;
    /**
     * Horizontal flags live in the high nibble and vertical flags in the low nibble, so one value
     * can combine both; for example 0x12 is start and bottom.
     */
    public static final int TextAlign_Start = 0x10;
    public static final int TextAlign_End = 0x20;
    public static final int TextAlign_Top = 0x01;
    public static final int TextAlign_Bottom = 0x02;
    /**
     * Centre is the absence of any flag in its nibble, so a plain bit test cannot detect it; the
     * centre checks compare the masked nibble with zero instead.
     */
    public static final int TextAlign_CenterHorizontal = 0x0;
    public static final int TextAlign_CenterVertical = 0x0;
    public static final int TextAlign_Center = TextAlign_CenterHorizontal | TextAlign_CenterVertical;

    protected static final int TextAlign_VerticalMask = 0x0f;
    protected static final int TextAlign_HorizontalMask = 0xf0;

    /**
     * Paint state is copied from the view's fields in measureText(), which onMeasure calls.
     * setTextColor also sets the colour directly.
     */
    private final class Paint extends android.graphics.Paint
    {
        private final Rect textBound = new Rect();

        public Paint(int flags)
        {
            super(flags);
        }

        private void setup()
        {
            this.setColor(textColor);
            this.setTextSize(textSize);

            // Start is tested first, so a value with both the start and end bits set draws
            // left-aligned, which matches getTextStartX, where start is also checked first. A
            // horizontal nibble holding other bits, such as 0x40, falls back to left.
            if(isTextAlignedStart())
                setTextAlign(Align.LEFT);
            else if(isTextAlignedEnd())
                setTextAlign(Align.RIGHT);
            else if(isTextAlignedCenterHorizontal())
                setTextAlign(Align.CENTER);
            else
                setTextAlign(Align.LEFT);

            setUnderlineText(isTextUnderlined());

            setTypeface(Typeface.create(Typeface.DEFAULT, textStyle));
        }

        /**
         * Returns the same Rect instance on every call and overwrites it each time. Paint state is
         * refreshed only when there is text; with null or empty text the bounds are simply
         * cleared.
         */
        Rect measureText()
        {
            if(text == null || text.isEmpty())
                textBound.setEmpty();
            else {
                setup();
                this.getTextBounds(text, 0, text.length(), textBound);
            }
            return textBound;
        }
    }

    /**
     * Field initializers run before the constructor body, so paint already exists when
     * initializeUi calls setTextColor.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private String text;
    private int textAlign;
    private float textStartX = 0.0f;
    private float textStartY = 0.0f;
    private float textWidth = 0.0f;
    private float textHeight = 0.0f;
    private float textSize;
    private int textStyle;
    private int textColor;

    public TextButton(Context context) {
        super(context);

        this.setClickable(true);
        this.initializeUi(context, null);
    }

    public TextButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.setClickable(true);
        this.initializeUi(context, attrs);
    }



    private void initializeUi(Context context, AttributeSet attrs) {
        String text = DefaultTextString;
        // The default 16sp is converted to pixels with the display metrics; for example, it
        // becomes 32 px where text is scaled by 2.
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, DefaultTextSizeSp,
                context.getResources().getDisplayMetrics());
        int textColor = DefaultTextColor;
        int textStyle = TextStyle_Normal;
        int textAlign = TextAlign_Normal;

        TypedArray typedArray = null;
        if (attrs != null) {
            try {
                // Each attribute overrides its default only when the XML sets it; because hasValue
                // is checked first, the fallback arguments given to the getters are not used.
                typedArray = context.obtainStyledAttributes(attrs, R.styleable.TextButton);

                if(typedArray.hasValue(R.styleable.TextButton_textButtonText))
                    text = typedArray.getString(R.styleable.TextButton_textButtonText);

                if(typedArray.hasValue(R.styleable.TextButton_textButtonTextSize))
                    textSize = typedArray.getDimension(R.styleable.TextButton_textButtonTextSize, DefaultTextSizeSp);

                if(typedArray.hasValue(R.styleable.TextButton_textButtonTextColor))
                    textColor = typedArray.getColor(R.styleable.TextButton_textButtonTextColor, DefaultTextColor);

                if(typedArray.hasValue(R.styleable.TextButton_textButtonTextStyle))
                    textStyle = typedArray.getInteger(R.styleable.TextButton_textButtonTextStyle, TextStyle_Normal);

                if(typedArray.hasValue(R.styleable.TextButton_textButtonTextAlign))
                    textAlign = typedArray.getInteger(R.styleable.TextButton_textButtonTextAlign, TextAlign_Normal);
            }
            finally {
                // Applying the values in finally configures the view even if reading the
                // attributes throws, with defaults for anything not yet read; the array is
                // recycled afterwards.
                setText(text);
                setTextSize(textSize);
                setTextColor(textColor);
                setTextStyle(textStyle);
                setTextAlign(textAlign);

                if (typedArray != null) {
                    typedArray.recycle();
                }
            }
        }
        else {
            setText(text);
            setTextSize(textSize);
            setTextColor(textColor);
            setTextStyle(textStyle);
            setTextAlign(textAlign);
        }
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        // A null current text always takes the new value. Otherwise equals skips a redundant
        // layout, and a new null value differs from any non-null text, so it is stored.
        if (this.text == null || !this.text.equals(text)) {
            this.text = text;

            this.invalidate();
            this.requestLayout();
        }
    }

    public float getTextSize() {
        return textSize;
    }

    /**
     * Size and style change the text bounds, so they request layout. Alignment requests layout so
     * the anchor is recomputed. Colour only invalidates.
     */
    public void setTextSize(float textSize) {
        this.textSize = textSize;

        this.invalidate();
        this.requestLayout();
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        this.paint.setColor(textColor);

        this.invalidate();
    }

    public int getTextStyle() {
        return textStyle;
    }

    public void setTextStyle(int textStyle) {
        this.textStyle = textStyle;

        this.invalidate();
        this.requestLayout();
    }

    public boolean isTextItalic() {
        // Each style test masks only its own bit, so a combination such as bold italic (3) answers
        // true for both.
        return (this.textStyle & TextStyle_Italic) == TextStyle_Italic;
    }

    public boolean isTextBold() {
        return (this.textStyle & TextStyle_Bold) == TextStyle_Bold;
    }

    public boolean isTextUnderlined() {
        return (this.textStyle & TextStyle_Underlined) == TextStyle_Underlined;
    }

    public int getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(int textAlign) {
        this.textAlign = textAlign;

        this.invalidate();
        this.requestLayout();
    }

    public boolean isTextAlignedStart() {
        return (this.textAlign & TextAlign_Start) == TextAlign_Start;
    }

    public boolean isTextAlignedEnd() {
        return (this.textAlign & TextAlign_End) == TextAlign_End;
    }

    public boolean isTextAlignedTop() {
        return (this.textAlign & TextAlign_Top) == TextAlign_Top;
    }

    public boolean isTextAlignedBottom() {
        return (this.textAlign & TextAlign_Bottom) == TextAlign_Bottom;
    }

    public boolean isTextAlignedCenterHorizontal() {
        // Example: 0x12 masks to 0x10, so it is not horizontally centred, while 0x02 masks to 0,
        // so it is.
        return (this.textAlign & TextAlign_HorizontalMask) == TextAlign_CenterHorizontal;
    }

    public boolean isTextAlignedCenterVertical() {
        return (this.textAlign & TextAlign_VerticalMask) == TextAlign_CenterVertical;
    }

    /**
     * Gives the x anchor that pairs with the Paint alignment chosen in setup: 0 for left-aligned
     * text, the full width for right-aligned text, whose end sits there, and the midpoint for
     * centred text.
     */
    private float getTextStartX(float containerWidth, float textWidth) {
        if(isTextAlignedStart())
            return 0;
        if(isTextAlignedEnd())
            return containerWidth;
        return containerWidth / 2;
    }

    /**
     * Gives the text baseline. Top puts the baseline one bound height down, so the text's bounds
     * begin near the top. The centre case puts it half a bound height below the midpoint; for
     * example, a 100 px view with 20 px text gets 50 + 10 = 60.
     */
    private float getTextStartY(float containerHeight, float textHeight) {
        if(isTextAlignedTop())
            return textHeight;
        if(isTextAlignedBottom())
            return containerHeight;
        return containerHeight / 2 + textHeight / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Null or empty text draws nothing, and measurement gives such text a content size of
        // padding only.
        if(this.text != null && !this.text.isEmpty())
            canvas.drawText(this.text, this.textStartX, this.textStartY, this.paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int width;
        int height;

        if (text != null) {
            // Empty text also reaches measureText, which returns an empty Rect, so text with no
            // characters gets zero size here as well.
            Rect textBound = this.paint.measureText();
            this.textWidth = textBound.width();
            this.textHeight = textBound.height();
        }
        else {
            this.textWidth = 0;
            this.textHeight = 0;
        }

        // Content size including padding
        width = (int) this.textWidth + getPaddingStart() + getPaddingEnd();
        // Example: text bounds of 120 x 30 with 8 px padding on every side give 136 x 46 before
        // the spec is applied; an AT_MOST width of 100 then cuts the width to 100.
        height = (int) this.textHeight + getPaddingTop() + getPaddingBottom();


        // AT_MOST clamps the content width to the limit. EXACTLY takes the spec size.
        // UNSPECIFIED keeps the content width.
        if (widthMode == MeasureSpec.AT_MOST) {
            if (width > widthSize) {
                width = widthSize;
            }
        } else if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        }

        // AT_MOST clamps the content height to the spec size. Only EXACTLY takes the spec size
        // as it is. UNSPECIFIED keeps the content height.
        if (heightMode == MeasureSpec.AT_MOST) {
            if (height > heightSize) {
                height = heightSize;
            }
        } else if (heightMode == MeasureSpec.EXACTLY) {
            //Must be this size
            height = heightSize;
        }

        //MUST CALL THIS
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The anchor is recomputed on every layout, using textWidth and textHeight from the last
        // onMeasure.
        this.textStartX = this.getTextStartX(right - left, this.textWidth);
        this.textStartY = this.getTextStartY(bottom - top, this.textHeight);
    }
}
