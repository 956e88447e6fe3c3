/*
 * Shows a one-field text dialog with OK, Cancel and Paste buttons and hands the entered text to an
 * OnChange callback. The public variants only choose a hint, input type, character set, IME
 * options and empty-input rule before passing everything to the ten-argument show. That method
 * builds and shows the dialog, then replaces the button click handlers so OK can keep the dialog
 * open when input is empty or the callback declines it. Paste inserts the clipboard's first item,
 * flattened to one line, at the selection.
 */
package com.dortevo.smartyoutubetv2.common.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.dortevo.sharedutils.helpers.KeyHelpers;
import com.dortevo.sharedutils.helpers.MessageHelpers;
import com.dortevo.smartyoutubetv2.common.R;

public class SimpleEditDialog {
    /**
     * Returns true when the dialog should close; false keeps it open with the text intact so it
     * can be corrected.
     */
    public interface OnChange {
        boolean onChange(String newValue);
    }

    /**
     * Used together: the key listener limits typing to digits and dots, while the numeric decimal
     * input type requests a number keyboard.
     */
    static final String IPV4_CHARACTERS = "0123456789.";
    static final int IPV4_INPUT_TYPE = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
    /**
     * Private IME options string passed only by the URL and IPv4 variants.
     */
    private static final String NO_MICROPHONE =
            "nm," + "com.google.android.inputmethod." + "latin.noMicrophoneKey";

    public static void show(Context context, String title, String content, OnChange onChange) {
        // The title doubles as the hint.
        show(context, title, title, content, onChange, null);
    }

    public static void show(Context context, String title, String hint, String content, OnChange onChange) {
        show(context, title, hint, content, onChange, null);
    }

    public static void show(Context context, String title, String hint, String content, OnChange onChange, Runnable onDismiss) {
        // An input type of 0 leaves the layout's own input type in place.
        show(context, title, hint, content, onChange, onDismiss, 0);
    }

    public static void showPassword(Context context, String title, String content, OnChange onChange) {
        showPassword(context, title, content, onChange, null);
    }

    public static void showPassword(Context context, String title, String content, OnChange onChange, Runnable onDismiss) {
        int inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        show(context, title, title, content, onChange, onDismiss, inputType);
    }

    public static void showName(Context context, String title, String content, OnChange onChange) {
        int inputType =
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        show(context, title, title, content, onChange, null, inputType);
    }

    public static void showUrl(Context context, String title, String hint, String content,
                               OnChange onChange) {
        showUrl(context, title, hint, content, onChange, null, false);
    }

    public static void showUrl(Context context, String title, String hint, String content,
                               OnChange onChange, Runnable onDismiss, boolean allowEmpty) {
        int inputType = InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_URI |
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        show(context, title, hint, content, onChange, onDismiss, inputType, null, NO_MICROPHONE, allowEmpty);
    }

    public static void showIpv4Address(Context context, String title, String hint, String content,
                                       OnChange onChange, Runnable onDismiss, boolean allowEmpty) {
        show(context, title, hint, content, onChange, onDismiss, IPV4_INPUT_TYPE, IPV4_CHARACTERS, NO_MICROPHONE, allowEmpty);
    }

    private static void show(Context context, String title, String hint, String content, OnChange onChange, Runnable onDismiss, int inputType) {
        show(context, title, hint, content, onChange, onDismiss, inputType, null, null, false);
    }

    private static void show(Context context, String title, String hint, String content, OnChange onChange, Runnable onDismiss,
                             int inputType, String allowedCharacters, String privateImeOptions, boolean allowEmpty) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppDialog);
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.simple_edit_dialog, null);

        EditText editText = dialogView.findViewById(R.id.simple_edit_value);
        // An allowed character set takes precedence, and the input type is then applied raw so it
        // does not replace the digit filter.
        if (allowedCharacters != null) {
            setCharacters(editText, allowedCharacters, inputType);
        } else if (inputType != 0) {
            editText.setInputType(inputType);
        }
        if (privateImeOptions != null) {
            editText.setPrivateImeOptions(privateImeOptions);
        }
        KeyHelpers.fixShowKeyboard(editText);
        editText.setText(content);
        editText.setHint(hint);
        // Moving focus down from the field lands on the OK button.
        editText.setNextFocusDownId(android.R.id.button1);
        // Puts the cursor after the prefilled text; null content leaves the default selection.
        if (content != null) {
            editText.setSelection(content.length());
        }

        // Cancel and Paste also get empty listeners so their buttons are created; all three
        // handlers are replaced after show.
        AlertDialog alertDialog = builder
                .setTitle(title)
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok, (dialog, whichButton) -> {
                    // Do nothing here because we override this button later to change the close behaviour.
                    //However, in order for the button to be created we do need to supply an empty listener.
                })
                .setNegativeButton(android.R.string.cancel, (dialog, whichButton) -> {
                })
                .setNeutralButton(android.R.string.paste, (dialog, whichButton) -> {
                })
                .create();

        // Runs on any dismissal, whether from OK, Cancel or elsewhere.
        if (onDismiss != null) {
            alertDialog.setOnDismissListener(dialog -> onDismiss.run());
        }

        editText.setOnEditorActionListener((v, actionId, event) -> {
            boolean isEnterEvent = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;

            // Done, Next and an Enter key all act as pressing OK.
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || isEnterEvent) {
                // We set event.getAction() == KeyEvent.ACTION_DOWN because otherwise the same string will
                // be submitted twice (because two events are fired for every button press).
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Ignores an action that arrives after the dialog has already closed.
                    if (alertDialog.isShowing()) {
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // OK
                    }
                }

                return true;
            }

            return false;
        });

        // If showing fails, the error message is shown and the method returns before any button
        // handler is attached.
        try {
            alertDialog.show();
        } catch (RuntimeException e) {
            e.printStackTrace();
            MessageHelpers.showMessage(context, e.getMessage());
            return;
        }

        // Buttons exist only after show, so the handlers are set here; this listener replaces the
        // default one that always closes the dialog.
        Button okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setOnClickListener(v -> {
            String buttonText = editText.getText().toString();

            // Empty input is refused unless allowEmpty is set; the field is empty, so the new hint
            // is what the user sees.
            if (buttonText.isEmpty() && !allowEmpty) {
                editText.setHint(R.string.enter_value);
                return;
            }

            boolean needClose = onChange.onChange(buttonText);

            if (needClose) {
                alertDialog.dismiss();
            }
        });

        Button cancelButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        cancelButton.setOnClickListener(v -> alertDialog.dismiss());

        Button pasteButton = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        pasteButton.setOnClickListener(v -> {
            paste(context, editText);
        });
    }

    static void setCharacters(EditText editText, String allowedCharacters, int inputType) {
        // The digits listener rejects typed characters outside the set; setRawInputType changes
        // the keyboard without resetting that listener, which setInputType would do.
        editText.setKeyListener(DigitsKeyListener.getInstance(allowedCharacters));
        editText.setRawInputType(inputType);
    }

    private static void paste(Context context, EditText editText) {
        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData data = manager != null ? manager.getPrimaryClip() : null;
        CharSequence clipboard = data != null && data.getItemCount() > 0 ? data.getItemAt(0).coerceToText(context) : null;
        // Line breaks and the whitespace around them collapse to one space before trimming, so "
        // a\r\n  b\n" becomes "a b". A missing or empty clip gives an empty string.
        String text = clipboard != null ? clipboard.toString().replaceAll("\\s*[\\r\\n]+\\s*", " ").trim() : "";
        if (text.isEmpty()) {
            MessageHelpers.showMessage(context, R.string.clipboard_empty);
            return;
        }

        Editable editable = editText.getText();
        // Selection ends may come in either order or be -1. Ordering and clamping them gives a
        // valid range: a backward selection from 5 to 2 replaces 2..5, and no selection inserts at
        // 0.
        int start = Math.max(0, Math.min(editText.getSelectionStart(), editText.getSelectionEnd()));
        int end = Math.max(0, Math.max(editText.getSelectionStart(), editText.getSelectionEnd()));
        editable.replace(start, end, text);
        // Leaves the cursor just after the pasted text and moves focus from the Paste button back
        // to the field.
        editText.setSelection(start + text.length());
        editText.requestFocus();
    }
}
