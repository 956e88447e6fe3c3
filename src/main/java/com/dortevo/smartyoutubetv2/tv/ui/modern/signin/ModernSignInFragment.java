/*
 * Shows the device sign-in screen: a code, a description with the sign-in address highlighted, a
 * QR code and two action rows. SignInPresenter sends codes through showCode. Until then, and after
 * a restart the presenter reports, a placeholder title and a QR for a fixed activation address are
 * shown. The browser action opens mFullSignInUrl, which the placeholder clears, so it does nothing
 * until a real code arrives. The presenter is bound in onCreate, started after the views exist,
 * and told of destruction unless this view was replaced.
 */
package com.dortevo.smartyoutubetv2.tv.ui.modern.signin;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dortevo.smartyoutubetv2.common.app.presenters.SignInPresenter;
import com.dortevo.smartyoutubetv2.common.app.views.SignInView;
import com.dortevo.smartyoutubetv2.common.utils.QrCodeEncoder;
import com.dortevo.smartyoutubetv2.common.utils.Utils;
import com.dortevo.smartyoutubetv2.tv.R;

public class ModernSignInFragment extends Fragment implements SignInView {
    private SignInPresenter mPresenter;
    private ImageView mQr;
    private TextView mDescription;
    private TextView mCode;
    /**
     * Target of the browser action; null while the placeholder is shown.
     */
    private String mFullSignInUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresenter = SignInPresenter.instance(getContext());
        mPresenter.setView(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.modern_signin, container, false);
        mQr = root.findViewById(R.id.modern_signin_qr);
        mDescription = root.findViewById(R.id.modern_signin_description);
        mCode = root.findViewById(R.id.modern_signin_code);
        LinearLayout actions = root.findViewById(R.id.modern_signin_actions);
        View refresh = addAction(inflater, actions, R.drawable.modern_ic_smartphone, R.string.signin_view_action_text);
        refresh.setOnClickListener(v -> mPresenter.onActionClicked());

        addAction(inflater, actions, R.drawable.modern_ic_open_in_browser, R.string.login_from_browser)
                .setOnClickListener(v -> {
                    if (mFullSignInUrl != null) {
                        Utils.openLinkExt(getContext(), mFullSignInUrl);
                    }
                });

        // Focus starts on the first action row.
        refresh.requestFocus();
        // The placeholder fills the screen before onViewInitialized gives the presenter a chance
        // to send a code.
        showPlaceholder();
        return root;
    }

    public void onRestarted() {
        // onViewRestarted is always called. The placeholder is reset only if it returns true and
        // the views have been inflated.
        if (mPresenter.onViewRestarted() && mCode != null) {
            showPlaceholder();
        }
    }

    private void showPlaceholder() {
        mFullSignInUrl = null;
        mCode.setText(R.string.signin_view_title);
        // Formatted with an empty string, so the placeholder description carries no address.
        mDescription.setText(getString(R.string.signin_view_description, ""));
        showQrCode("https://yt.be/activate");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mPresenter.onViewInitialized();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (!mPresenter.isReplacedView(this)) { // prevent calling onViewDestroyed when view replacement occurs
            mPresenter.onViewDestroyed();
        }
    }

    @Override
    public void showCode(String code, String url) {
        showCode(code, url, null);
    }

    @Override
    public void showCode(String code, String url, String fullSignInUrl) {
        // Calls that arrive before the views are inflated, or while detached, are dropped.
        if (getContext() == null || mCode == null) {
            return;
        }

        // A null or empty code shows the error string in the code's place.
        String title = TextUtils.isEmpty(code) ? getString(R.string.signin_view_error) : code;
        mCode.setText(title);

        // A null url becomes empty, so formatting, indexOf and length below do not fail.
        if (url == null) {
            url = "";
        }

        // The two-argument showCode passes null here, so the QR code and browser action then use
        // url.
        if (fullSignInUrl == null) {
            fullSignInUrl = url;
        }

        mFullSignInUrl = fullSignInUrl;

        showQrCode(fullSignInUrl);

        String message = getString(R.string.signin_view_description, url);
        // The highlight range is found by searching the formatted message for url, and it marks
        // the first match. With an empty url, indexOf gives 0 and the range is empty.
        int startLink = message.indexOf(url);
        int endLink = startLink + url.length();
        CharSequence wrappedText = Utils.color(message, ContextCompat.getColor(getContext(), R.color.red), startLink, endLink);
        mDescription.setText(wrappedText);
    }

    private void showQrCode(String code) {
        // The QR size comes from a dimension resource; a null bitmap leaves the previous image in
        // place.
        Bitmap bitmap = QrCodeEncoder.toBitmap(code, getResources().getDimensionPixelSize(R.dimen.modern_signin_qr_size));
        if (bitmap != null) {
            BitmapDrawable qrCodeDrawable = new BitmapDrawable(getResources(), bitmap);
            mQr.setImageDrawable(qrCodeDrawable);
        }
    }

    @Override
    public void close() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    private static View addAction(LayoutInflater inflater, LinearLayout actions, int icon, int text) {
        // Inflated without attaching and then appended, so the order of addAction calls sets the
        // row order.
        View item = inflater.inflate(R.layout.modern_signin_item, actions, false);
        ((ImageView) item.findViewById(R.id.modern_signin_item_icon)).setImageResource(icon);
        ((TextView) item.findViewById(R.id.modern_signin_item_text)).setText(text);
        actions.addView(item);
        return item;
    }
}
