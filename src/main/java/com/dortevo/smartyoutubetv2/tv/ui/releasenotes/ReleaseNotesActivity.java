/*
 * Shows one release's notes, built by ReleaseNotesPage, in a WebView. A tapped image opens in the
 * page's viewer and Back closes the viewer first; closing the screen tells the presenter, which
 * hands back to whoever opened the notes.
 */
package com.dortevo.smartyoutubetv2.tv.ui.releasenotes;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.ContextCompat;

import com.dortevo.smartyoutubetv2.common.app.presenters.ReleaseNotesPresenter;
import com.dortevo.smartyoutubetv2.common.app.views.ReleaseNotesView;
import com.dortevo.smartyoutubetv2.common.misc.GitHubReleases;
import com.dortevo.smartyoutubetv2.common.misc.ReleaseNotesPage;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.ui.common.LeanbackActivity;

public class ReleaseNotesActivity extends LeanbackActivity implements ReleaseNotesView {
    private ReleaseNotesPresenter mPresenter;
    private WebView mWebView;
    private boolean mIsImageShown;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                int image = ReleaseNotesPage.getImageIndex(request.getUrl().toString());
                if (image != -1) {
                    view.evaluateJavascript(ReleaseNotesPage.showImage(image), null);
                    mIsImageShown = true;
                }
                // Links stay on this page: the notes are all this screen shows.
                return true;
            }
        });
        setContentView(mWebView);

        mPresenter = ReleaseNotesPresenter.instance(this);
        mPresenter.setView(this);
        mPresenter.onViewInitialized();
    }

    @Override
    public void show(GitHubReleases.Release release) {
        String date = release.publishedMs > 0 ? DateFormat.getDateFormat(this).format(release.publishedMs) : "";
        String page = ReleaseNotesPage.build(release.version, date, release.bodyHtml,
                ContextCompat.getColor(this, R.color.release_notes_focused_background),
                ContextCompat.getColor(this, R.color.release_notes_focused_text));
        mWebView.loadDataWithBaseURL(ReleaseNotesPage.BASE_URL, page, "text/html", "utf-8", null);
    }

    @Override
    public void onBackPressed() {
        if (mIsImageShown) {
            mWebView.evaluateJavascript(ReleaseNotesPage.hideImage(), null);
            mIsImageShown = false;
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing() && !mPresenter.isReplacedView(this)) {
            mPresenter.onViewDestroyed();
            mPresenter.onFinish();
        }
    }
}
