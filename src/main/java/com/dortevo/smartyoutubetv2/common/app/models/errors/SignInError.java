/*
 * A section that needs a signed-in account. Its action starts the sign-in.
 */
package com.dortevo.smartyoutubetv2.common.app.models.errors;

import android.content.Context;

import com.dortevo.smartyoutubetv2.tv.R;

public class SignInError implements ErrorFragmentData {
    private final Context mContext;
    private final Runnable mSignIn;

    public SignInError(Context context, Runnable signIn) {
        mContext = context;
        mSignIn = signIn;
    }

    @Override
    public CharSequence getMessage() {
        return mContext.getString(R.string.signin_view_title);
    }

    @Override
    public String getActionText() {
        return mContext.getString(R.string.signin_view_action_text);
    }

    @Override
    public void onAction() {
        mSignIn.run();
    }
}
