package com.dortevo.smartyoutubetv2.common.app.presenters.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.dortevo.smartyoutubetv2.common.R;
import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter;
import com.dortevo.smartyoutubetv2.common.app.views.AppDialogView;
import com.dortevo.smartyoutubetv2.common.app.views.ViewManager;
import com.dortevo.smartyoutubetv2.common.diagnostics.PlayerFailure;
import com.dortevo.smartyoutubetv2.common.diagnostics.SubmitStandIn;
import com.dortevo.smartyoutubetv2.common.diagnostics.VideoStartLog;
import com.dortevo.smartyoutubetv2.common.diagnostics.VideoStarts;
import com.dortevo.smartyoutubetv2.common.prefs.DebuggingData;
import com.dortevo.smartyoutubetv2.tv.ui.dialogs.AppDialogActivity;
import com.dortevo.smartyoutubetv2.tv.ui.dialogs.DialogScreen;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;

import stubserver.SubmitRoutes;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h2400dp")
public class DebuggingSettingsPresenterTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    @Rule
    public final SubmitStandIn mSubmitStandIn = new SubmitStandIn();
    private ActivityController<AppDialogActivity> mDialog;

    @Before
    public void setUp() {
        VideoStartLog.useForTesting(new File(mApp.getFilesDir(), "starts-test"));
        DialogScreen.useSkin(0); // the classic dialog, whatever skin an earlier test left
        ViewManager.instance(mApp).register(AppDialogView.class, AppDialogActivity.class, null);
    }

    @After
    public void tearDown() {
        if (mDialog != null) {
            mDialog.pause().stop().destroy();
        }
        VideoStartLog.useForTesting(null);
    }

    @Test
    public void dialogCountsPreviewsAndSubmitsTheRowsToTheStandIn() throws Exception {
        PlayerFailure.create(mApp, PlayerFailure.KIND_ENGINE_ERROR).videoId("dlgVideo1").error(new IOException("decoder failed")).recordNow();
        VideoStarts.init(mApp);
        VideoStarts.start("dlgVideo1", "click");
        VideoStarts.abandon("unplayable");
        DebuggingData.instance(mApp).setVideoIdsIncluded(true);

        // Opened from the settings section's System menu
        new SystemSettingsCards().getItems(mApp).stream()
                .filter(item -> item.title.equals(mApp.getString(R.string.settings_debugging))).findFirst().get().onClick.run();
        DialogScreen.waitFor(() -> shadowOf(mApp).peekNextStartedActivity() != null);
        mDialog = DialogScreen.openStarted(AppDialogActivity.class);
        Activity dialog = mDialog.get();
        String counts = mApp.getString(R.string.submit_data_recorded, 1, 1);
        assertTrue(DialogScreen.texts(dialog).stream().anyMatch(text -> text.contains(counts)));

        DialogScreen.click(dialog, mApp.getString(R.string.submit_data_preview));
        DialogScreen.waitFor(() -> DialogScreen.texts(dialog).stream().anyMatch(text -> text.contains("\"playerFailures\"")));
        assertTrue(DialogScreen.texts(dialog).stream().anyMatch(text -> text.contains("\"videoId\": \"dlgVideo1\"")));
        AppDialogPresenter.instance(mApp).goBack();

        int before = SubmitRoutes.getReports().size();
        DialogScreen.click(dialog, mApp.getString(R.string.submit_data));
        DialogScreen.waitFor(() -> SubmitRoutes.getReports().size() > before && DebuggingData.instance(mApp).getLastSubmissionId() != null);
        JsonObject report = SubmitRoutes.getReports().get(before);
        assertEquals("engine_error", report.getAsJsonArray("playerFailures").get(0).getAsJsonObject().get("kind").getAsString());
        assertEquals("dlgVideo1", report.getAsJsonArray("videoStarts").get(0).getAsJsonObject().get("videoId").getAsString());
        // The id comes back as text and as the QR's label
        String done = mApp.getString(R.string.submit_data_done, DebuggingData.instance(mApp).getLastSubmissionId());
        DialogScreen.waitFor(() -> DialogScreen.texts(dialog).stream().anyMatch(text -> text.startsWith(done)));
        assertTrue(DialogScreen.texts(dialog).stream().anyMatch(text -> text.startsWith(done)));
    }
}
