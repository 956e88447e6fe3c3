/*
 * A newer version was found: the page shows its changes and the action installs it.
 */
package com.dortevo.smartyoutubetv2.common.app.models.errors;

public class UpdateFoundData implements ErrorFragmentData {
    private final CharSequence mChangelog;
    private final String mActionText;
    private final Runnable mInstall;

    public UpdateFoundData(CharSequence changelog, String actionText, Runnable install) {
        mChangelog = changelog;
        mActionText = actionText;
        mInstall = install;
    }

    @Override
    public CharSequence getMessage() {
        return mChangelog;
    }

    @Override
    public String getActionText() {
        return mActionText;
    }

    @Override
    public void onAction() {
        mInstall.run();
    }
}
