package com.dortevo.smartyoutubetv2.tv.ui.dialogs;

/**
 * The classic dialog on an opaque window: the screen below doesn't show through, and every skin
 * keeps it classic.
 */
public class AppDialogActivityOpaque extends AppDialogActivity {
    @Override
    protected void initTheme() {
        setTheme(com.dortevo.smartyoutubetv2.tv.R.style.AppDialogOpaque);
    }
}
