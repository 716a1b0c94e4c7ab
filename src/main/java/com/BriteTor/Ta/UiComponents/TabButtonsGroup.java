/*
 * Linear layout that makes its NonOffAbleTabButton children mutually exclusive. Each such child
 * gets a listener when it is added and is stored in a SparseArray keyed by its view id. When any
 * of them becomes checked, the listener unchecks every stored button with a different id. Removing
 * a child drops it from the array, so it is no longer unchecked by the others.
 */
package com.BriteTor.Ta.UiComponents;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;

public class TabButtonsGroup extends LinearLayout {

    /**
     * Keyed by view id, so children that share an id, including children with no id set, overwrite
     * each other and only the last one added is kept; the id comparison in the listener also skips
     * same-id buttons.
     */
    private final SparseArray<NonOffAbleTabButton> tabButtons = new SparseArray<NonOffAbleTabButton>();

    public TabButtonsGroup(Context context) {
        this(context, null, 0);
    }

    public TabButtonsGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabButtonsGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);

        if (child instanceof NonOffAbleTabButton) {
            ((NonOffAbleTabButton) child).addOnCheckedChangedListener(new NonOffAbleTabButton.OnCheckedChangedListener() {
                @Override
                public void onCheckedChanged(NonOffAbleTabButton button, boolean isChecked) {
                    // Only the checked case acts, so unchecking the other buttons does nothing
                    // further even if it reports back to this listener.
                    if (isChecked) {
                        synchronized (TabButtonsGroup.this.tabButtons) {
                            int keyCount = TabButtonsGroup.this.tabButtons.size();

                            for (int i = 0; i < keyCount; ++i) {
                                NonOffAbleTabButton obj = TabButtonsGroup.this.tabButtons.valueAt(i);
                                if (obj.getId() != button.getId()) {
                                    obj.setChecked(false);
                                }
                            }
                        }
                    }
                }
            });
            // The lock is the same array the listener loops over, so adding or removing a button
            // cannot run while a loop is in progress from another thread.
            synchronized (this.tabButtons) {
                this.tabButtons.put(child.getId(), (NonOffAbleTabButton) child);
            }
        }
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);

        if (child instanceof NonOffAbleTabButton) {
            synchronized (this.tabButtons) {
                this.tabButtons.remove(child.getId());
            }
        }
    }
}
