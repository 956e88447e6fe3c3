/*
 * Inflates a state card (icon, title, message, details, action rows) for an ErrorFragmentData and
 * fills it according to the data's concrete type. create picks one branch by type, adds actions
 * through addAction, then hides any part left empty; focus moves focus to the first action row
 * once the card is shown. The caller-supplied retry Runnable appears as an action only for
 * category errors.
 */
package com.dortevo.smartyoutubetv2.tv.ui.modern.common;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortevo.sharedutils.helpers.Helpers;
import com.dortevo.smartyoutubetv2.common.app.models.errors.CategoryEmptyError;
import com.dortevo.smartyoutubetv2.common.app.models.errors.ErrorFragmentData;
import com.dortevo.smartyoutubetv2.common.app.models.errors.SignInError;
import com.dortevo.smartyoutubetv2.common.app.models.errors.UpdateFoundData;
import com.dortevo.smartyoutubetv2.tv.R;

/**
 * Builds the modern state card for the app's shared {@link ErrorFragmentData}
 * models, with its actions as focusable rows.
 */
public final class ModernStatePage {
    /**
     * An error whose message contains this text is shown as an empty result rather than as a load
     * failure.
     */
    private static final String EMPTY_RESULT = "fromNullable result is null";

    private ModernStatePage() {
    }

    public static View create(Context context, ViewGroup parent, ErrorFragmentData data, Runnable retry) {
        View root = LayoutInflater.from(context).inflate(R.layout.modern_state, parent, false);
        ImageView icon = root.findViewById(R.id.modern_state_icon);
        TextView title = root.findViewById(R.id.modern_state_title);
        TextView message = root.findViewById(R.id.modern_state_text);
        TextView details = root.findViewById(R.id.modern_state_details);
        ViewGroup actions = root.findViewById(R.id.modern_state_actions);

        // Branch order matters: the empty CategoryEmptyError case must come before the general
        // one, which relies on a non-null error.
        if (data instanceof SignInError) {
            icon.setImageResource(R.drawable.modern_ic_account_circle);
            title.setText(data.getMessage());
            addAction(actions, data.getActionText(), data::onAction);
        } else if (data instanceof CategoryEmptyError && isEmpty(((CategoryEmptyError) data).getError())) {
            icon.setImageResource(R.drawable.modern_ic_video_library);
            title.setText(R.string.nothing_found);
            addAction(actions, retry != null ? context.getString(R.string.modern_try_again) : null, retry);
        } else if (data instanceof CategoryEmptyError) {
            // Non-null here, because isEmpty returns true for a null error and that case was taken
            // above.
            Throwable error = ((CategoryEmptyError) data).getError();
            icon.setImageResource(R.drawable.modern_ic_info);
            icon.setRotation(180);
            // The string is split at its first newline only: the first line becomes the title and
            // the rest, if any, the message.
            String[] parts = context.getString(R.string.msg_cant_load_content).split("\n", 2);
            title.setText(trimEnd(parts[0]));
            setText(message, parts.length > 1 ? parts[1] : null);
            setText(details, String.format("%s: %s", error.getClass().getSimpleName(), error.getMessage()));
            // Retry is added before the data's own action, so it is the first row and the one that
            // receives focus.
            addAction(actions, retry != null ? context.getString(R.string.modern_try_again) : null, retry);
            addAction(actions, data.getActionText(), data::onAction);
        } else {
            icon.setImageResource(R.drawable.modern_ic_info);
            title.setText(data.getMessage());

            if (data instanceof UpdateFoundData) {
                // Changelog text uses its own size.
                title.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.update_changelog_text_size));
            }

            addAction(actions, data.getActionText(), data::onAction);
        }

        // Parts that were never filled stay empty and are set to GONE, so they take no space.
        if (message.getText().length() == 0) {
            message.setVisibility(View.GONE);
        }
        if (details.getText().length() == 0) {
            details.setVisibility(View.GONE);
        }
        if (actions.getChildCount() == 0) {
            actions.setVisibility(View.GONE);
        }

        return root;
    }

    public static boolean focus(View root) {
        ViewGroup actions = root.findViewById(R.id.modern_state_actions);
        // Returns false when the card has no actions, in which case nothing is focused.
        return actions.getChildCount() > 0 && actions.getChildAt(0).requestFocus();
    }

    private static boolean isEmpty(Throwable error) {
        return error == null || Helpers.containsAny(error.getMessage(), EMPTY_RESULT);
    }

    private static void addAction(ViewGroup actions, String text, Runnable command) {
        // A null retry is passed together with null text, so either check alone drops that row.
        if (TextUtils.isEmpty(text) || command == null) {
            return;
        }

        TextView button = (TextView) LayoutInflater.from(actions.getContext())
                .inflate(R.layout.modern_state_action, actions, false);
        // E.g. an action text of "TRY AGAIN" is shown as "Try again".
        button.setText(ModernText.sentenceCase(text));
        button.setOnClickListener(v -> command.run());
        actions.addView(button);
    }

    private static void setText(TextView view, String text) {
        if (!TextUtils.isEmpty(text)) {
            view.setText(text);
        }
    }

    private static String trimEnd(String text) {
        // Removes only one trailing period: "Failed." gives "Failed", and "Failed.." gives
        // "Failed.".
        return text.endsWith(".") ? text.substring(0, text.length() - 1) : text;
    }
}
