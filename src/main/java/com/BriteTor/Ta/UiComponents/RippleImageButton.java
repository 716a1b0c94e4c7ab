/*
 * Image button that applies the theme's borderless selectable-item background on construction and
 * records that background's resource id as its current resource. Callers register up to three
 * resource ids with saveResource. next() then reports which of them follows the current one in a
 * first, second, third cycle, and it changes no state itself.
 */
package com.BriteTor.Ta.UiComponents;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatImageButton;

public class RippleImageButton extends AppCompatImageButton
{
    /**
     * -1 marks an unset slot; currentResource is only assigned in initializeBackground, where it
     * takes the resolved ripple background id.
     */
    private int currentResource = -1;
    private int firstResource = -1;
    private int secondResource = -1;
    private int thirdResource = -1;

    public RippleImageButton(Context context)
    {
        this(context, null);
    }

    public RippleImageButton(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public RippleImageButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        initializeBackground(context);
    }

    public void saveResource(int first , int second, int third)
    {
        this.firstResource = first;
        this.secondResource = second;
        this.thirdResource = third;
    }

    /**
     * Checks run in the order first, second, third, so if two slots hold the same id the earlier
     * slot wins. Example: after saveResource(a, b, -1), a current of a gives b, and a current of b
     * gives a because the third slot is empty. A current that matches no slot gives -1.
     */
    public int next()
    {
        if(this.currentResource == this.firstResource)
            return this.secondResource;
        if(this.currentResource == this.secondResource)
        {
            if (this.thirdResource == -1)
                return this.firstResource;
            return this.thirdResource;
        }
        if(this.currentResource == this.thirdResource)
        {
            if (this.thirdResource == -1)
                return -1;
            return this.firstResource;
        }
        return -1;
    }
    private void initializeBackground(Context context)
    {
        TypedValue value = new TypedValue();

        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, value, true);
        this.setBackgroundResource(value.resourceId);
        this.currentResource = value.resourceId;
    }
}
