/*
 * A section that came back empty (error null) or failed to load (the error). The page's retry
 * action reloads the section; the error itself has no action.
 */
package com.dortevo.smartyoutubetv2.common.app.models.errors;

import android.content.Context;

import com.dortevo.smartyoutubetv2.tv.R;

public class CategoryEmptyError implements ErrorFragmentData {
    private final Context mContext;
    private final Throwable mError;

    public CategoryEmptyError(Context context, Throwable error) {
        mContext = context;
        mError = error;
    }

    public Throwable getError() {
        return mError;
    }

    @Override
    public CharSequence getMessage() {
        return mContext.getString(mError == null ? R.string.nothing_found : R.string.msg_cant_load_content);
    }

    @Override
    public String getActionText() {
        return null;
    }

    @Override
    public void onAction() {
        // No action of its own: the page offers "try again"
    }
}
