/*
 * Lets ObjectAnimator animate one View through float properties defined on this wrapper. Each
 * animator targets the wrapper, and its property name selects the matching set and get pair; that
 * pair forwards to the view and does nothing when there is no view. At most one animator is kept
 * per property name in a map, and creating another for the same name cancels the old one and
 * starts from the value it last reported. Presets bundle a property, a value range, a duration and
 * an interpolator, and setView cancels the stored animators before switching to another view.
 */
package com.BriteTor.Ta.UiComponents;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

import java.util.Collection;
import java.util.HashMap;

public class ViewCustomAnimator
{
    /**
     * Every callback is empty, so a subclass overrides only the events it needs;
     * DefaultAnimatorListener below has the same shape.
     */
    @SuppressWarnings("unused")
    public static class Listener implements Animator.AnimatorListener
    {
        public Listener()
        {

        }
        @Override
        public void onAnimationStart(Animator animation)
        {

        }

        @Override
        public void onAnimationEnd(Animator animation)
        {

        }

        @Override
        public void onAnimationCancel(Animator animation)
        {

        }

        @Override
        public void onAnimationRepeat(Animator animation)
        {

        }
    }

    /**
     * Chaining wrapper around one ObjectAnimator. Its constructor is private, so instances come
     * only from createAnimator, which also registers them in the map. Each setting returns this,
     * so settings can be chained before start().
     */
    public static final class CustomAnimator
    {
        private final ObjectAnimator objectAnimator;

        private CustomAnimator(ObjectAnimator objectAnimator)
        {
            this.objectAnimator = objectAnimator;
        }

        public CustomAnimator setDuration(int duration)
        {
            objectAnimator.setDuration(duration);
            return this;
        }

        public CustomAnimator setInterpolator(TimeInterpolator interpolator)
        {
            objectAnimator.setInterpolator(interpolator);
            return this;
        }

        public CustomAnimator setRepeatMode(int repeatMode)
        {
            objectAnimator.setRepeatMode(repeatMode);
            return this;
        }

        public CustomAnimator setRepeatCount(int repeatCount)
        {
            objectAnimator.setRepeatCount(repeatCount);
            return this;
        }

        public CustomAnimator setStartDelay(int delay)
        {
            objectAnimator.setStartDelay(delay);
            return this;
        }

        public CustomAnimator addListener(Animator.AnimatorListener listener)
        {
            objectAnimator.addListener(listener);
            return this;
        }

        /**
         * Read by createAnimator so that a replacement animator continues from where this one got
         * to.
         */
        public Object getAnimatedValue()
        {
            return objectAnimator.getAnimatedValue();
        }

        public boolean isRunning()
        {
            return objectAnimator.isRunning();
        }
        public void start()
        {
            objectAnimator.start();
        }

        public void cancel()
        {
            objectAnimator.cancel();
        }
    }

    public static class DefaultAnimatorListener implements Animator.AnimatorListener
    {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {

        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }


    /**
     * Holds one entry per property name. An entry stays after its animation ends and is removed
     * only by cancelAnimator, by cancelAllAnimators or by a createAnimator call that replaces it.
     */
    private HashMap<String, CustomAnimator> customAnimators = new HashMap<>();
    private View view = null;

    public ViewCustomAnimator()
    {
    }
    public ViewCustomAnimator(View view)
    {
        this.view = view;
    }

    /**
     * Unchecked cast to whatever type the caller assigns the result to; a wrong type fails with
     * ClassCastException at the caller, not here.
     */
    public <UI_TYPE extends View> UI_TYPE getView()
    {
        return (UI_TYPE) this.view;
    }
    /**
     * Stored animators are cancelled and forgotten only when an existing view is being replaced.
     */
    public <UI_TYPE extends View> void setView(UI_TYPE view)
    {
        if(this.view != null)
            cancelAllAnimators();
        this.view = view;
    }

    public CustomAnimator createAnimator(final Preset preset)
    {
        // Applies the interpolator and duration after createAnimator, so the preset's startValue
        // is used only when no animator for that property is stored. Example: FadeOut called while
        // FadeIn has reached 0.6 animates alpha from 0.6 to 0 over 100 ms.
        return createAnimator(preset.property, preset.startValue, preset.endValue).setInterpolator(preset.interpolator).setDuration(preset.duration);
    }
    public CustomAnimator createAnimator(final String property, final float startFrom, final float endTo)
    {
        float valueFrom = startFrom;
        CustomAnimator customAnimatorItem = this.getAnimator(property);
        if(customAnimatorItem != null)
        {
            // Continue from the value the running animation has reached
            Object value = customAnimatorItem.getAnimatedValue();
            if(value!=null)
                valueFrom = (float)value;
            // The old animator is cancelled and removed before its replacement is created, so it
            // stops driving this property.
            this.cancelAnimator(property);
        }

        // The target is this wrapper, so ObjectAnimator finds the setter on it by property name;
        // "alpha" reaches setAlpha(float) below. Because entries stay after they finish, a repeat
        // call for a finished property starts from that animator's last value rather than from
        // startFrom.
        customAnimatorItem = new CustomAnimator(ObjectAnimator.ofFloat(this, property, valueFrom, endTo));

        this.customAnimators.put(property, customAnimatorItem);

        return customAnimatorItem;
    }
    public CustomAnimator getAnimator(final String property)
    {
        return customAnimators.get(property);
    }
    /**
     * Removes the entry even when its animator has already finished, so the next createAnimator
     * for that property starts from startFrom.
     */
    public ViewCustomAnimator cancelAnimator(final String property)
    {
        CustomAnimator customAnimatorItem = this.getAnimator(property);
        if(customAnimatorItem != null)
        {
            if(customAnimatorItem.isRunning())
                customAnimatorItem.cancel();
            this.customAnimators.remove(property);
        }
        return this;
    }
    /**
     * Cancels the running animators and then empties the map, so every later createAnimator starts
     * from its given start value.
     */
    public ViewCustomAnimator cancelAllAnimators()
    {
        Collection<CustomAnimator> valueCollection =  customAnimators.values();
        for(CustomAnimator item : valueCollection)
        {
            if(item != null)
            {
                if(item.isRunning())
                    item.cancel();
            }
        }
        customAnimators.clear();
        return this;
    }

    public void setBackgroundColor(int color)
    {
        if(this.view != null)
            this.view.setBackgroundColor(color);
    }

    public void setX(float x)
    {
        if(this.view != null)
        {
            // Each position, rotation and scale setter compares with the current value first and
            // skips the view call when nothing would change.
            if(this.getX() != x)
                this.view.setX(x);
        }
    }
    public float getX()
    {
        if(this.view != null)
            return this.view.getX();
        return 0.0f;
    }

    public void setY(float y)
    {
        if(this.view != null)
        {
            if(this.getY() != y)
                this.view.setY(y);
        }
    }
    public float getY()
    {
        if(this.view != null)
            return this.view.getY();
        return 0.0f;
    }

    public void setTranslationX(float translationX)
    {
        if(this.view != null)
        {
            if(this.getTranslationX() != translationX)
                view.setTranslationX(translationX);
        }
    }
    public float getTranslationX()
    {
        if(this.view != null)
            return this.view.getTranslationX();
        return 0.0f;
    }

    public void setTranslationY(float translationY)
    {
        if(this.view != null)
        {
            if(this.getTranslationY() != translationY)
                view.setTranslationY(translationY);
        }
    }
    public float getTranslationY()
    {
        if(this.view != null)
            return this.view.getTranslationY();
        return 0.0f;
    }

    public void setRotation(float rotation)
    {
        if(this.view != null)
        {
            if(this.getRotation() != rotation)
                this.view.setRotation(rotation);
        }
    }
    public float getRotation()
    {
        if(this.view != null)
            return this.view.getRotation();
        return 0.0f;
    }

    /**
     * Writes the layout width and truncates the float, so 120.7 becomes 120. The comparison is
     * against the int layout value, so 120.7 against 120 still calls setLayoutParams, which
     * triggers a new layout. getWidth, by contrast, returns the laid-out pixel width.
     */
    public void setWidth(float width)
    {
        if(this.view != null)
        {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            if(layoutParams.width != width)
            {
                layoutParams.width = (int) width;
                view.setLayoutParams(layoutParams);
            }
        }
    }
    public float getWidth()
    {
        if(this.view != null)
            return this.view.getWidth();
        return 0.0f;
    }

    public void setHeight(float height)
    {
        if(this.view != null)
        {
            ViewGroup.LayoutParams layoutParams = this.view.getLayoutParams();
            if(layoutParams.height != height)
            {
                layoutParams.height = (int) height;
                this.view.setLayoutParams(layoutParams);
            }
        }

    }
    public float getHeight()
    {
        if(this.view != null)
            return this.view.getHeight();
        return 0.0f;
    }

    public void setScaleX(float scaleX)
    {
        if(this.view != null)
        {
            if(this.view.getScaleX() != scaleX)
                this.view.setScaleX(scaleX);
        }

    }
    public float getScaleX()
    {
        if(this.view != null)
            return this.view.getScaleX();
        return 0.0f;
    }

    public void setScaleY(float scaleY)
    {
        if(this.view != null)
        {
            if(this.view.getScaleY() != scaleY)
                this.view.setScaleY(scaleY);
        }
    }
    public float getScaleY()
    {
        if(this.view != null)
            return this.view.getScaleY();
        return 0.0f;
    }

    /**
     * Assumes the view sits in a LinearLayout, since the params are cast to
     * LinearLayout.LayoutParams; the parent is asked to lay out again because weight shares space
     * among the siblings.
     */
    public void setWeight(float weight)
    {
        if(this.view != null)
        {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) this.view.getLayoutParams();
            lp.weight = weight;
            this.view.getParent().requestLayout();
        }
    }
    public float getWeight()
    {
        if(this.view != null)
            return ((LinearLayout.LayoutParams) this.view.getLayoutParams()).weight;
        return 0.0f;
    }

    public void setAlpha(float alpha)
    {
        if(this.view != null)
        {
            // Alpha is applied before visibility changes. At exactly 0.1 neither visibility branch
            // runs. A FadeIn from 0 keeps the view GONE until alpha passes 0.1, and a FadeOut ends
            // with the view GONE.
            this.view.setAlpha(alpha);

            // Hide the view when nearly transparent, show it again once it fades back in
            if (alpha < 0.1 && this.view.getVisibility() != View.GONE)
                this.view.setVisibility(View.GONE);
            else if (alpha > 0.1 && this.view.getVisibility() == View.GONE)
                this.view.setVisibility(View.VISIBLE);
        }
    }
    public float getAlpha()
    {
        if(this.view != null)
            return this.view.getAlpha();
        return 0.0f;
    }

    /**
     * Visibility is carried as a float like the other properties. The setter truncates it to the
     * int View constant, and the getter reports GONE when there is no view.
     */
    public ViewCustomAnimator setVisibility(float visibility)
    {
        if(this.view != null)
            this.view.setVisibility((int) visibility);
        return this;
    }
    public float getVisibility()
    {
        if(this.view != null)
            return this.view.getVisibility();

        return View.GONE;
    }

    /**
     * Reports 0 when there is no view or when its layout params carry no margins.
     */
    public float getMarginTop()
    {
        if(this.view != null)
        {
            ViewGroup.LayoutParams params = this.view.getLayoutParams();
            if(params instanceof ViewGroup.MarginLayoutParams)
                return ((ViewGroup.MarginLayoutParams) params).topMargin;
        }

        return 0.0f;
    }
    /**
     * Replaces only the top margin, truncated to int, and keeps the other three margins; views
     * whose params carry no margins are left alone.
     */
    public void setMarginTop(float marginTop)
    {
        if(this.view != null)
        {
            ViewGroup.LayoutParams params = this.view.getLayoutParams();
            if(params instanceof ViewGroup.MarginLayoutParams)
            {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)params;
                marginLayoutParams.setMargins(marginLayoutParams.leftMargin, (int) marginTop,
                        marginLayoutParams.rightMargin, marginLayoutParams.bottomMargin);
                this.view.setLayoutParams(marginLayoutParams);
            }
        }
    }

    /**
     * Durations are milliseconds, as passed to ObjectAnimator.setDuration. The constructor is
     * private, so FadeIn and FadeOut are the only presets.
     */
    public static class Preset
    {
        public static final int SLIDE_DURATION = 100;
        public static final int ZOOM_DURATION = 100;
        public static final int FADE_IN_DURATION = 150;
        public static final int FADE_OUT_DURATION = 100;

        public final String property;
        public final float startValue;
        public final float endValue;
        public final int duration;
        public final Interpolator interpolator;

        private Preset(String property, float startValue, float endValue, int duration, Interpolator interpolator)
        {
            this.property = property;
            this.startValue = startValue;
            this.endValue = endValue;
            this.duration = duration;
            this.interpolator = interpolator;
        }

        /**
         * Both presets drive the alpha property, so they also pass through setAlpha's rule for
         * hiding and showing the view.
         */
        public static final Preset FadeIn = new Preset("alpha", 0.0f, 1.0f, FADE_IN_DURATION, new DecelerateInterpolator());
        public static final Preset FadeOut = new Preset("alpha", 1.0f, 0.0f, FADE_OUT_DURATION, new DecelerateInterpolator());
    }

}
