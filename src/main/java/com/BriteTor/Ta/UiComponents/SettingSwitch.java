/*
 * Groups toggle buttons found in an activity: one clickable main toggle and up to two indicator
 * toggles whose checked state follows it. Checking the main toggle copies the state to whichever
 * indicators exist and then forwards the event to one optional external listener. The indicators
 * are made non-clickable, so they change only through the main toggle.
 */
package com.BriteTor.Ta.UiComponents;

import android.app.Activity;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

public class SettingSwitch
{
    private final ToggleButton doAction;
    private final ToggleButton startToggle;
    private final ToggleButton endToggle;

    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = null;

    public void setChecked(boolean checked) {
        this.doAction.setChecked(checked);
    }
    /**
     * Only one listener is held; a later call replaces it, and null stops the forwarding.
     */
    public void setCheckedChangedListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        this.onCheckedChangeListener = onCheckedChangeListener;
    }
    public void setEnabled(boolean enabled) {
        this.doAction.setEnabled(enabled);
        if(this.endToggle != null)
            this.endToggle.setEnabled(enabled);
    }
    /**
     * Only the main toggle's visibility changes; the indicators keep theirs.
     */
    public void setVisibility(int visibility) {
        this.doAction.setVisibility(visibility);
    }

    public SettingSwitch(final Activity parent, Integer doActionId, Integer startToggleId, Integer endToggleId) {
        this.doAction = parent.findViewById(doActionId);
        // The listener is registered before the indicator fields are assigned, but it reads them
        // only when it fires; the null checks cover an indicator whose id was passed as null.
        this.doAction.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                if(startToggle != null)
                    startToggle.setChecked(isChecked);
                if(endToggle != null)
                    endToggle.setChecked(isChecked);
                if(onCheckedChangeListener != null)
                    onCheckedChangeListener.onCheckedChanged(buttonView, isChecked);
            }
        });

        // Indicators are made non-clickable so taps cannot change them. The start one is also
        // disabled here and nothing in this class enables it again, while the end one starts
        // enabled and then follows setEnabled.
        if(startToggleId != null) {
            this.startToggle = parent.findViewById(startToggleId);
            this.startToggle.setClickable(false);
            this.startToggle.setEnabled(false);
        }
        else
            this.startToggle = null;

        if(endToggleId != null) {
            this.endToggle = parent.findViewById(endToggleId);
            this.endToggle.setClickable(false);
            this.endToggle.setEnabled(true);
        }
        else
            this.endToggle = null;
    }
}
