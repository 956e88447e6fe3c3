package com.dortevo.smartyoutubetv2.tv.ui.settingscards;

import static com.dortevo.smartyoutubetv2.tv.ui.dialogs.DialogScreen.click;
import static com.dortevo.smartyoutubetv2.tv.ui.dialogs.DialogScreen.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.models.data.VideoGroup;
import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.SettingsCardsPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.settings.SystemSettingsCards;
import com.dortevo.smartyoutubetv2.common.misc.ContentFilters;
import com.dortevo.smartyoutubetv2.common.prefs.AppPrefs;
import com.dortevo.smartyoutubetv2.tv.ui.dialogs.AppDialogActivity;
import com.dortevo.smartyoutubetv2.tv.ui.dialogs.DialogScreen;
import com.dortevo.smartyoutubetv2.tv.ui.keywords.KeywordWordsActivity;
import com.dortevo.smartyoutubetv2.tv.ui.modern.dialogs.ModernDialogActivity;
import com.dortevo.smartyoutubetv2.tv.ui.modern.dialogs.ModernDialogPageView;
import com.dortevo.smartyoutubetv2.tv.ui.modern.settings.ModernSettingsCardsActivity;
import com.dortevo.smartyoutubetv2.tv.MainApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class, qualifiers = "w960dp-h540dp") // a TV screen: the whole System menu in view
public class SettingsCardsTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private ActivityController<?> mCards;

    @After
    public void tearDown() {
        AppDialogPresenter.instance(mApp).closeDialog();
        AppPrefs.instance(mApp).setProfileData(ContentFilters.KEYWORD_FILTER_DATA, null);
        mCards.pause().stop().destroy();
    }

    @Test
    public void modernCardsOpenSettingsAsPagesAndSwitchesPersist() throws Exception {
        DialogScreen.useSkin(1);
        SettingsCardsPresenter.instance(mApp).show(new SystemSettingsCards());
        mCards = DialogScreen.openStarted(ModernSettingsCardsActivity.class);
        assertTrue(texts(mCards.get()).contains("Updates"));

        click(mCards.get(), "Updates");
        ModernDialogActivity dialog = DialogScreen.openStarted(ModernDialogActivity.class).get();
        // Opened from the settings cards, the dialog is a full page titled under its menu
        assertTrue(((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0) instanceof ModernDialogPageView);
        assertEquals("System - Updates", texts(dialog).get(0));
        assertTrue(texts(dialog).contains("Check for updates at start"));

        click(dialog, "Check for updates at start");
        dialog.finish();
        // A new program run reads the stored choice
        SettingsCardsPresenter.instance(mApp).goBack();
        click(mCards.get(), "Updates");
        ModernDialogActivity again = DialogScreen.openStarted(ModernDialogActivity.class).get();
        assertTrue(texts(again).contains("Off"));
    }

    @Test
    public void classicCardsShowTheMenuAndOpenItsDialogs() throws Exception {
        DialogScreen.useSkin(0);
        SettingsCardsPresenter.instance(mApp).show(new SystemSettingsCards());
        mCards = DialogScreen.openStarted(SettingsCardsActivity.class);
        assertTrue(texts(mCards.get()).contains("System"));

        click(mCards.get(), "Updates");
        AppDialogActivity dialog = DialogScreen.openStarted(AppDialogActivity.class).get();
        assertEquals("System - Updates", texts(dialog).get(0));
    }

    /** The keyword filter's screen opens from the System menu; a word added there hides the videos whose title holds it. */
    @Test
    public void keywordFilterWordsHideMatchingTitles() throws Exception {
        DialogScreen.useSkin(1);
        SettingsCardsPresenter.instance(mApp).show(new SystemSettingsCards());
        mCards = DialogScreen.openStarted(ModernSettingsCardsActivity.class);
        click(mCards.get(), "Keyword filter");
        KeywordWordsActivity words = DialogScreen.openStarted(KeywordWordsActivity.class).get();
        EditText field = (EditText) ((ViewGroup) ((ViewGroup) words.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        field.setText("Unboxing");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(texts(words).contains("Unboxing"));

        List<Video> videos = new ArrayList<>();
        for (String title : new String[] {"Phone unboxing day", "Pruning roses"}) {
            Video video = new Video();
            video.videoId = title;
            video.title = title;
            videos.add(video);
        }
        VideoGroup shown = new ContentFilters(mApp, 0).apply(VideoGroup.from(null, videos));
        assertEquals("Pruning roses", shown.getVideos().get(0).title);
        assertEquals(1, shown.getVideos().size());
    }
}
