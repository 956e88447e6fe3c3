/*
 * The program's start: the stored language, then the skins: every view with its classic
 * Activity (the skin registry swaps in the applied skin's own), the classic root, and the
 * registry's start (which applies the picked skin). Other areas add their start calls here.
 */
package com.dortevo.smartyoutubetv2.tv;

import android.app.Application;

import com.dortevo.smartyoutubetv2.common.app.presenters.service.GroupReferences;
import com.dortevo.smartyoutubetv2.common.app.presenters.settings.LanguageSettingsPresenter;
import com.dortevo.smartyoutubetv2.common.app.views.AppDialogView;
import com.dortevo.smartyoutubetv2.common.app.views.BrowseView;
import com.dortevo.smartyoutubetv2.common.app.views.ChannelUploadsView;
import com.dortevo.smartyoutubetv2.common.app.views.ChannelView;
import com.dortevo.smartyoutubetv2.common.app.views.KeywordWordsView;
import com.dortevo.smartyoutubetv2.common.app.views.PlaybackView;
import com.dortevo.smartyoutubetv2.common.app.views.QrCodeView;
import com.dortevo.smartyoutubetv2.common.app.views.ReleaseNotesView;
import com.dortevo.smartyoutubetv2.common.app.views.SearchView;
import com.dortevo.smartyoutubetv2.common.app.views.SettingsCardsView;
import com.dortevo.smartyoutubetv2.common.app.views.SignInView;
import com.dortevo.smartyoutubetv2.common.diagnostics.AppExits;
import com.dortevo.smartyoutubetv2.common.diagnostics.AudioOutputProbe;
import com.dortevo.smartyoutubetv2.common.diagnostics.AudioTracksSinceBoot;
import com.dortevo.smartyoutubetv2.common.diagnostics.DataSubmitter;
import com.dortevo.smartyoutubetv2.common.diagnostics.LastState;
import com.dortevo.smartyoutubetv2.common.exoplayer.MediaDataSources;
import com.dortevo.smartyoutubetv2.common.misc.VideoClientPicks;
import com.dortevo.smartyoutubetv2.common.prefs.DebuggingData;
import com.dortevo.smartyoutubetv2.common.storage.StorageSync;
import com.dortevo.smartyoutubetv2.tv.ui.browse.BrowseActivity;
import com.dortevo.smartyoutubetv2.tv.ui.dialogs.AppDialogActivity;
import com.dortevo.smartyoutubetv2.tv.ui.keywords.KeywordWordsActivity;
import com.dortevo.smartyoutubetv2.tv.ui.modern.channel.ModernChannelActivity;
import com.dortevo.smartyoutubetv2.tv.ui.modern.channel.ModernChannelUploadsActivity;
import com.dortevo.smartyoutubetv2.tv.ui.modern.search.ModernSearchActivity;
import com.dortevo.smartyoutubetv2.tv.ui.playback.PlaybackActivity;
import com.dortevo.smartyoutubetv2.tv.ui.qrcode.QrCodeActivity;
import com.dortevo.smartyoutubetv2.tv.ui.releasenotes.ReleaseNotesActivity;
import com.dortevo.smartyoutubetv2.tv.ui.settingscards.SettingsCardsActivity;
import com.dortevo.smartyoutubetv2.tv.ui.signin.SignInActivity;
import com.dortevo.smartyoutubetv2.tv.ui.skin.SkinRegistry;
import com.dortevo.youtubeapi.videoinfo.V2.VideoInfoService;

public class MainApplication extends Application {
    /** The latest started Application (a test run starts several in one process); the crash handler records through it */
    private static Application sStarted;

    @Override
    public void onCreate() {
        super.onCreate();

        LanguageSettingsPresenter.applyLanguage(this);
        GroupReferences.instance(this);
        VideoInfoService.instance().setClientPicks(videoId -> VideoClientPicks.get(this, videoId), (videoId, client) -> VideoClientPicks.remember(this, videoId, client));
        MediaDataSources.init(this);

        // Diagnostics: this process's state and crashes, the exits of earlier ones, audio records
        LastState.onProcessStart(this);
        AudioTracksSinceBoot.init(this);
        AudioOutputProbe.init(this);
        AppExits.recordNew(this);
        if (sStarted == null) { // the handler goes on once per process, before the system's
            Thread.UncaughtExceptionHandler crashHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
                AppExits.recordCrash(sStarted, thread, error);
                if (crashHandler != null) {
                    crashHandler.uncaughtException(thread, error);
                }
            });
        }
        sStarted = this;
        if (DebuggingData.instance(this).isAutoSubmitEnabled()) {
            DataSubmitter.autoSubmit(this);
        }

        SkinRegistry registry = SkinRegistry.instance();
        registry.addView(BrowseView.class, BrowseActivity.class, true);
        registry.addView(PlaybackView.class, PlaybackActivity.class, false);
        registry.addView(AppDialogView.class, AppDialogActivity.class, false);
        registry.addView(SettingsCardsView.class, SettingsCardsActivity.class, false);
        registry.addView(SignInView.class, SignInActivity.class, false);
        // Screens without a classic Activity of their own keep the modern one under every skin
        registry.addView(SearchView.class, ModernSearchActivity.class, false);
        registry.addView(ChannelView.class, ModernChannelActivity.class, false);
        registry.addView(ChannelUploadsView.class, ModernChannelUploadsActivity.class, false);
        registry.addView(QrCodeView.class, QrCodeActivity.class, false);
        registry.addView(ReleaseNotesView.class, ReleaseNotesActivity.class, false);
        registry.addView(KeywordWordsView.class, KeywordWordsActivity.class, false);
        registry.setClassicRoot(BrowseActivity.class);
        registry.init(this);
        StorageSync.instance(this).start();
    }
}
