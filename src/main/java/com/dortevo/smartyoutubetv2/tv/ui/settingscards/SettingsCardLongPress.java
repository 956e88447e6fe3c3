/*
 * Routes a card's long press to one Action from two sources: a long click, unless the general
 * setting turns off OK-button long presses, and a menu key press. detach clears both listeners.
 */
package com.dortevo.smartyoutubetv2.tv.ui.settingscards;

import android.view.KeyEvent;
import android.view.View;

import com.dortevo.sharedutils.helpers.KeyHelpers;
import com.dortevo.smartyoutubetv2.common.prefs.GeneralData;

public final class SettingsCardLongPress {
    private SettingsCardLongPress() {
    }

    public static void attach(View view, Action action) {
        view.setOnLongClickListener(ignored -> !GeneralData.instance(view.getContext()).isOkButtonLongPressDisabled() && action.run());
        // Only the first ACTION_DOWN fires, so holding the menu key never repeats the action; the
        // action's result decides whether the key is consumed.
        view.setOnKeyListener((ignored, keyCode, event) ->
                KeyHelpers.isMenuKey(keyCode)
                        && (event.getAction() == KeyEvent.ACTION_DOWN)
                        && (event.getRepeatCount() == 0)
                        && action.run());
    }

    public static void detach(View view) {
        view.setOnLongClickListener(null);
        view.setOnKeyListener(null);
    }

    public interface Action {
        boolean run();
    }
}
