package com.dortevo.sharedutils.helpers;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public final class KeyHelpers {
    private KeyHelpers() {
    }

    public static boolean isMenuKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_MENU;
    }

    /**
     * Keyboards that send a plain Enter key instead of the IME action: Enter runs the field's
     * action.
     */
    public static void fixEnterKey(EditText editText) {
        editText.setOnKeyListener((view, keyCode, event) -> {
            boolean isEnter = keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
            if (isEnter && event.getAction() == KeyEvent.ACTION_UP) {
                int action = editText.getImeOptions() & EditorInfo.IME_MASK_ACTION;
                editText.onEditorAction(action != EditorInfo.IME_ACTION_NONE ? action : EditorInfo.IME_ACTION_DONE);
            }
            return isEnter;
        });
    }

    /**
     * Shows the soft keyboard whenever the field gets the focus or is clicked.
     */
    public static void fixShowKeyboard(EditText editText) {
        editText.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                showKeyboard(editText);
            }
        });
        editText.setOnClickListener(view -> showKeyboard(editText));
    }

    private static void showKeyboard(EditText editText) {
        InputMethodManager manager = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
