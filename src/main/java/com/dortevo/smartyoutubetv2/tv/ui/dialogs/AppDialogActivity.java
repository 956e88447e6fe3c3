/*
 * Hosts an app dialog. onCreateDialogView makes the view and registers it with the shared
 * AppDialogPresenter, which then shows the pending dialogs in it. Back pops the dialog's pages,
 * then closes it; when the activity goes, the presenter lets go of the view it made.
 */
package com.dortevo.smartyoutubetv2.tv.ui.dialogs;

import android.os.Bundle;
import android.view.KeyEvent;

import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter;
import com.dortevo.smartyoutubetv2.common.app.views.AppDialogView;
import com.dortevo.smartyoutubetv2.common.misc.MotherActivity;
import com.dortevo.smartyoutubetv2.tv.R;

public class AppDialogActivity extends MotherActivity {
    private AppDialogView mView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mView = onCreateDialogView();
    }

    @Override
    protected void initTheme() {
        setTheme(R.style.AppDialog);
    }

    protected AppDialogView onCreateDialogView() {
        AppDialogLayout view = new AppDialogLayout(this);
        setContentView(view);

        AppDialogPresenter presenter = AppDialogPresenter.instance(this);
        presenter.setView(view);
        presenter.onViewInitialized();

        return view;
    }

    /**
     * Keys handled before the window gets them; the classic dialog leaves them all to the window.
     */
    protected boolean handleNavigation(KeyEvent event) {
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return handleNavigation(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        if (mView != null && mView.canGoBack()) {
            mView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppDialogPresenter presenter = AppDialogPresenter.instance(this);
        if (mView != null && !presenter.isReplacedView(mView)) {
            presenter.onViewDestroyed();
        }
    }
}
