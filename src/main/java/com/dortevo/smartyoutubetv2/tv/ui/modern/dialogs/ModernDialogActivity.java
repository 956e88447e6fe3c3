/*
 * Chooses between the inherited dialog and a full-page view on each launch. requestPage stamps a
 * static uptime, and onCreateDialogView consumes it once. A missing request, or one older than
 * three seconds, yields the normal dialog. When a page is built, it becomes the content view and
 * is registered with the shared AppDialogPresenter. After that, back keys, pause and resume,
 * destroy, and the open and finish fade transitions are routed through the page.
 */
package com.dortevo.smartyoutubetv2.tv.ui.modern.dialogs;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;

import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter;
import com.dortevo.smartyoutubetv2.common.app.views.AppDialogView;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.ui.dialogs.AppDialogActivity;
import com.dortevo.smartyoutubetv2.tv.ui.modern.common.ModernColorScheme;
import com.dortevo.smartyoutubetv2.tv.ui.modern.common.ModernEdgeFade;

/**
 * Dialog activity that can show the dialog as a full page ({@link ModernDialogPageView})
 * when a page was requested just before the launch.
 */
public class ModernDialogActivity extends AppDialogActivity {
    private static final long PAGE_REQUEST_TTL_MS = 3000;
    /**
     * Zero means no request is pending; because the field is static, it persists across activity
     * instances.
     */
    private static long sPageRequestedAt;

    private ModernDialogPageView mPage;

    /**
     * Makes the next launch within {@link #PAGE_REQUEST_TTL_MS} open as a page.
     */
    public static void requestPage() {
        sPageRequestedAt = SystemClock.uptimeMillis();
    }

    /**
     * The request is cleared whether or not it was fresh: stamped at 1000 and read at 3500 opens a
     * page, but read at 4200 does not.
     */
    private static boolean consumePageRequest() {
        // A stale request must not affect some future activity launched by another caller.
        boolean requested = sPageRequestedAt != 0
                && SystemClock.uptimeMillis() - sPageRequestedAt < PAGE_REQUEST_TTL_MS;
        sPageRequestedAt = 0;
        return requested;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Edge fades blend into the window background color.
        View decorView = getWindow().getDecorView();
        int windowBackground = ModernColorScheme.background(this);
        int fadeLength = getResources().getDimensionPixelSize(R.dimen.modern_panel_fading_edge);
        // The listener is never removed, so attachAll runs after every layout pass of the window.
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(
                () -> ModernEdgeFade.attachAll(decorView, windowBackground, fadeLength));
    }

    @Override
    protected void initTheme() {
        setTheme(R.style.Theme_Modern_Preferences);
        // Runs after setTheme, so the color scheme is applied on top of the modern theme.
        ModernColorScheme.applyKeepingWindow(this);
    }

    @Override
    protected AppDialogView onCreateDialogView() {
        if (!consumePageRequest()) {
            return super.onCreateDialogView();
        }
        // The fade-in replaces the default enter animation only for the page case.
        overridePendingTransition(android.R.anim.fade_in, 0);

        mPage = new ModernDialogPageView(this);
        setContentView(mPage);

        // Attach the page as the presenter's view.
        AppDialogPresenter dialogPresenter = AppDialogPresenter.instance(this);
        // The view must be set before onViewInitialized, so the presenter initializes against the
        // page.
        dialogPresenter.setView(mPage);
        dialogPresenter.onViewInitialized();

        return mPage;
    }

    @Override
    protected boolean handleNavigation(KeyEvent event) {
        if (mPage == null) {
            return super.handleNavigation(event);
        }

        // Only back is handled, by the page.
        if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return mPage.onBackKey(event);
        }
        // All other keys are reported as not handled by this override.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mPage != null) {
            mPage.setPaused(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mPage != null) {
            mPage.setPaused(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPage != null) {
            AppDialogPresenter dialogPresenter = AppDialogPresenter.instance(this);
            // Only detach the view this activity created.
            if (dialogPresenter.getView() == mPage) {
                dialogPresenter.onViewDestroyed();
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        if (mPage != null) {
            // Only launches shown as a page use the exit fade; normal dialogs keep the inherited
            // transition.
            overridePendingTransition(0, android.R.anim.fade_out);
        }
    }
}
