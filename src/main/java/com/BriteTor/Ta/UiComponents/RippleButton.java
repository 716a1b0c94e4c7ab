/*
 * Gives a standard button the theme's borderless selectable-item background, which is the ripple
 * touch feedback, by resolving that theme attribute in each constructor after the superclass has
 * set up the view.
 */
package com.BriteTor.Ta.UiComponents;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatButton;

public final class RippleButton extends AppCompatButton {

    public RippleButton(Context context)
    {
        super(context);
        initializeBackground(context);
    }

    public RippleButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initializeBackground(context);
    }

    public RippleButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initializeBackground(context);
    }

    private void initializeBackground(Context context)
    {
        TypedValue value = new TypedValue();
        // With resolveRefs true the attribute is followed through to a resource id; if the theme
        // does not define it, the new TypedValue keeps resourceId 0, which setBackgroundResource
        // takes as removing the background.
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, value, true);
        this.setBackgroundResource(value.resourceId);
    }
}
