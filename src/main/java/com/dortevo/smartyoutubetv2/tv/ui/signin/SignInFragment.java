/*
 * The classic sign-in screen: a guided step showing the code, where to enter it and its QR, with
 * an action for a new code.
 */
package com.dortevo.smartyoutubetv2.tv.ui.signin;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.dortevo.smartyoutubetv2.common.app.presenters.SignInPresenter;
import com.dortevo.smartyoutubetv2.common.app.views.SignInView;
import com.dortevo.smartyoutubetv2.common.utils.QrCodeEncoder;
import com.dortevo.smartyoutubetv2.tv.R;

import java.util.List;

public class SignInFragment extends GuidedStepSupportFragment implements SignInView {
    private static final int ACTION_NEW_CODE = 1;
    private SignInPresenter mPresenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresenter = SignInPresenter.instance(getContext());
        mPresenter.setView(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mPresenter.onViewInitialized();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!mPresenter.isReplacedView(this)) {
            mPresenter.onViewDestroyed();
        }
    }

    public void onRestarted() {
        mPresenter.onViewRestarted();
    }

    @NonNull
    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(getString(R.string.signin_view_title), null, null, null);
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        actions.add(new GuidedAction.Builder(getContext()).id(ACTION_NEW_CODE).title(R.string.signin_view_action_text).build());
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        if (action.getId() == ACTION_NEW_CODE) {
            mPresenter.onActionClicked();
        }
    }

    @Override
    public void showCode(String code, String url) {
        showCode(code, url, null);
    }

    @Override
    public void showCode(String code, String url, String fullSignInUrl) {
        if (getGuidanceStylist().getTitleView() == null) {
            return;
        }
        getGuidanceStylist().getTitleView().setText(code != null ? code : getString(R.string.signin_view_error));
        getGuidanceStylist().getDescriptionView().setText(getString(R.string.signin_view_description, url != null ? url : ""));
        // The QR takes the guidance's icon place: the full sign-in url when given, else the url.
        String qrText = fullSignInUrl != null ? fullSignInUrl : url;
        Bitmap qr = qrText != null ? QrCodeEncoder.toBitmap(qrText, getResources().getDimensionPixelSize(R.dimen.modern_signin_qr_size)) : null;
        ImageView icon = getGuidanceStylist().getIconView();
        if (icon != null && qr != null) {
            icon.setImageBitmap(qr);
            icon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void close() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
