package com.dortevo.smartyoutubetv2.common.app.presenters.settings;

import static com.dortevo.smartyoutubetv2.tv.ui.dialogs.DialogScreen.click;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dortevo.smartyoutubetv2.common.prefs.CaptionStylesData;
import com.dortevo.smartyoutubetv2.common.prefs.SentenceSubtitlesData;
import com.dortevo.smartyoutubetv2.tv.MainApplication;
import com.dortevo.smartyoutubetv2.tv.ui.dialogs.AppDialogActivity;
import com.dortevo.smartyoutubetv2.tv.ui.dialogs.DialogScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class) // the program's skins and screens
public class SubtitleSettingsTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    /** The Subtitles page switches the sentence mode on and the captions' own styles off. */
    @Test
    public void subtitlesPageSwitchesSentencesAndCaptionStyles() throws Exception {
        DialogScreen.useSkin(0);
        SentenceSubtitlesData.instance(mApp).setEnabled(false);
        CaptionStylesData.instance(mApp).setEnabled(true);
        SubtitleSettingsPresenter.instance(mApp).show();
        ActivityController<AppDialogActivity> dialog = DialogScreen.openStarted(AppDialogActivity.class);
        click(dialog.get(), "Subtitles one sentence at a time");
        click(dialog.get(), "Caption colors and placement");
        dialog.get().finish();
        dialog.pause().stop().destroy();
        assertTrue(SentenceSubtitlesData.instance(mApp).isEnabled());
        assertFalse(CaptionStylesData.instance(mApp).isApplied());
    }
}
