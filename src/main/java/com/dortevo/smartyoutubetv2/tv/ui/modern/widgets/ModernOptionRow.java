/*
 * Holds an accessibility role and check state for a plain row and publishes them through its
 * AccessibilityNodeInfo. setCheckedState stores the pair and, only when something changed while
 * accessibility is on, asks the parent to refresh this subtree; onInitializeAccessibilityNodeInfo
 * reads the stored values each time a node is built.
 */
package com.dortevo.smartyoutubetv2.tv.ui.modern.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Switch;

import androidx.annotation.Nullable;
import androidx.core.util.ObjectsCompat;

/**
 * Option row that reports a check role and state to accessibility services.
 *
 * <p>Set the state with {@link #setCheckedState}; the row then exposes the matching
 * platform class name ({@code Switch}, {@code CheckBox} or {@code RadioButton}), the
 * {@code checkable}/{@code checked} node flags, and notifies its parent of the
 * change while accessibility is enabled.
 */
public class ModernOptionRow extends LinearLayout {
    public static final int ROLE_NONE = 0;
    public static final int ROLE_SWITCH = 1;
    public static final int ROLE_CHECKBOX = 2;
    public static final int ROLE_RADIO = 3;

    private int mRole;
    @Nullable
    private Boolean mChecked; // null == not checkable

    public ModernOptionRow(Context context) {
        super(context);
    }

    public ModernOptionRow(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ModernOptionRow(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Updates the row's check role and state; does nothing if both are unchanged. */
    public void setCheckedState(int role, boolean checked) {
        // ROLE_NONE discards checked, so ROLE_NONE with true or with false stores the same state;
        // a new row already holds ROLE_NONE and null, so either call returns early.
        Boolean newCheckedState = role == ROLE_NONE ? null : checked;
        if (mRole == role && ObjectsCompat.equals(mChecked, newCheckedState)) {
            return;
        }

        mRole = role;
        mChecked = newCheckedState;

        AccessibilityManager manager = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Skipped when detached or when accessibility is off; the stored values are still used the
        // next time a node is built.
        if (manager != null && manager.isEnabled() && getParent() != null) {
            getParent().notifySubtreeAccessibilityStateChanged(this, this, AccessibilityEvent.CONTENT_CHANGE_TYPE_UNDEFINED);
        }
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // A null state reports neither checkable nor checked; only a stored TRUE reports checked.
        info.setCheckable(mChecked != null);
        info.setChecked(Boolean.TRUE.equals(mChecked));

        // ROLE_NONE and unknown roles keep the class name set by super.
        switch (mRole) {
            case ROLE_SWITCH:
                info.setClassName(Switch.class.getName());
                break;
            case ROLE_CHECKBOX:
                info.setClassName(CheckBox.class.getName());
                break;
            case ROLE_RADIO:
                info.setClassName(RadioButton.class.getName());
                break;
        }
    }
}
