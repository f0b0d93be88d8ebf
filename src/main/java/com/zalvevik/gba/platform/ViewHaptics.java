/*
 * Plays feedback as the view's virtual-key haptic effect, with flags that make it play even when
 * the view or global setting turns haptic feedback off.
 */
package com.zalvevik.gba.platform;

import android.annotation.TargetApi;
import android.view.HapticFeedbackConstants;
import android.view.View;

@TargetApi(5)
class ViewHaptics implements Haptics {

    private final View view;

    ViewHaptics(View viewIn) {
        view = viewIn;
    }

    @Override
    public void performFeedback() {
        view.performHapticFeedback(
                HapticFeedbackConstants.VIRTUAL_KEY,
                HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING
                | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
    }
}
