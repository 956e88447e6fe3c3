package com.dortevo.smartyoutubetv2.tv.ui.qrcode;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortevo.smartyoutubetv2.common.app.presenters.QrCodePresenter;
import com.dortevo.smartyoutubetv2.common.app.views.QrCodeView;
import com.dortevo.smartyoutubetv2.common.utils.QrCodeEncoder;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.ui.common.LeanbackActivity;

/**
 * A link as a QR code, with the link written under it.
 */
public class QrCodeActivity extends LeanbackActivity implements QrCodeView {
    private QrCodePresenter mPresenter;
    private ImageView mCode;
    private TextView mUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        mCode = new ImageView(this);
        mUrl = new TextView(this);
        mUrl.setTextColor(getColor(R.color.modern_dialog_text));
        mUrl.setGravity(Gravity.CENTER);
        root.addView(mCode);
        root.addView(mUrl);
        setContentView(root);

        mPresenter = QrCodePresenter.instance(this);
        mPresenter.setView(this);
        mPresenter.onViewInitialized();
    }

    @Override
    public void showCode(String url) {
        mCode.setImageBitmap(QrCodeEncoder.toBitmap(url, getResources().getDimensionPixelSize(R.dimen.app_dialog_qr_size)));
        mUrl.setText(url);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!mPresenter.isReplacedView(this)) {
            mPresenter.onViewDestroyed();
        }
    }
}
