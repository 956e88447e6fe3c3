package com.dortevo.smartyoutubetv2.common.app.presenters;

import android.content.Context;

import com.dortevo.smartyoutubetv2.common.app.presenters.base.BasePresenter;
import com.dortevo.smartyoutubetv2.common.app.views.QrCodeView;

/**
 * Shows a link as a QR code on a screen of its own, for links the TV can't open itself.
 */
public class QrCodePresenter extends BasePresenter<QrCodeView> {
    private static QrCodePresenter sInstance;
    private String mUrl;

    private QrCodePresenter(Context context) {
        super(context);
    }

    public static QrCodePresenter instance(Context context) {
        if (sInstance == null) {
            sInstance = new QrCodePresenter(context);
        }

        sInstance.setContext(context);

        return sInstance;
    }

    public void show(String url) {
        mUrl = url;

        if (getView() != null) {
            getView().showCode(url);
        } else {
            getViewManager().startView(QrCodeView.class);
        }
    }

    @Override
    public void onViewInitialized() {
        if (getView() != null && mUrl != null) {
            getView().showCode(mUrl);
        }
    }
}
