package com.dortevo.smartyoutubetv2.common.app.presenters.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortevo.smartyoutubetv2.common.R;
import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter;
import com.dortevo.smartyoutubetv2.common.app.views.AppDialogView;
import com.dortevo.smartyoutubetv2.common.app.views.ViewManager;
import com.dortevo.smartyoutubetv2.common.diagnostics.PlayerFailure;
import com.dortevo.smartyoutubetv2.common.diagnostics.PlayerFailureLog;
import com.dortevo.smartyoutubetv2.common.diagnostics.VideoStartLog;
import com.dortevo.smartyoutubetv2.common.diagnostics.VideoStarts;
import com.dortevo.smartyoutubetv2.common.prefs.DebuggingData;
import com.dortevo.smartyoutubetv2.tv.ui.dialogs.AppDialogActivity;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import stubserver.StubServer;
import stubserver.SubmitRoutes;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h2400dp")
public class DebuggingSettingsPresenterTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private StubServer mServer;
    private ActivityController<AppDialogActivity> mDialog;

    @Before
    public void setUp() throws IOException {
        PlayerFailureLog.useForTesting(new File(mApp.getFilesDir(), "failures-test"));
        VideoStartLog.useForTesting(new File(mApp.getFilesDir(), "starts-test"));
        mServer = StubServer.start(0);
        System.setProperty("submit_data_url", mServer.getBaseUrl() + SubmitRoutes.PATH);
        ViewManager.instance(mApp).register(AppDialogView.class, AppDialogActivity.class, null);
    }

    @After
    public void tearDown() {
        if (mDialog != null) {
            mDialog.pause().stop().destroy();
        }
        System.clearProperty("submit_data_url");
        mServer.stop();
        PlayerFailureLog.useForTesting(null);
        VideoStartLog.useForTesting(null);
    }

    @Test
    public void dialogCountsPreviewsAndSubmitsTheRowsToTheStandIn() {
        PlayerFailure.create(mApp, PlayerFailure.KIND_ENGINE_ERROR).videoId("dlgVideo1").error(new IOException("decoder failed")).recordNow();
        VideoStarts.init(mApp);
        VideoStarts.start("dlgVideo1", "click");
        VideoStarts.abandon("unplayable");
        DebuggingData.instance(mApp).setVideoIdsIncluded(true);

        DebuggingSettingsPresenter.instance(mApp).show();
        Intent intent = await(() -> shadowOf(mApp).getNextStartedActivity());
        mDialog = Robolectric.buildActivity(AppDialogActivity.class, intent).setup();
        View root = mDialog.get().findViewById(android.R.id.content);
        String counts = mApp.getString(R.string.submit_data_recorded, 1, 1);
        assertTrue(texts(root).stream().anyMatch(text -> text.contains(counts)));

        find(root, mApp.getString(R.string.submit_data_preview)).performClick();
        String preview = await(() -> texts(root).stream().filter(text -> text.contains("\"playerFailures\"")).findFirst().orElse(null));
        assertTrue(preview.contains("dlgVideo1"));
        AppDialogPresenter.instance(mApp).goBack();

        int before = SubmitRoutes.getReports().size();
        find(root, mApp.getString(R.string.submit_data)).performClick();
        String id = await(() -> DebuggingData.instance(mApp).getLastSubmissionId() != null
                && SubmitRoutes.getReports().size() > before ? DebuggingData.instance(mApp).getLastSubmissionId() : null);
        JsonObject report = SubmitRoutes.getReports().get(before);
        assertEquals("engine_error", report.getAsJsonArray("playerFailures").get(0).getAsJsonObject().get("kind").getAsString());
        assertEquals("dlgVideo1", report.getAsJsonArray("videoStarts").get(0).getAsJsonObject().get("videoId").getAsString());
        String done = mApp.getString(R.string.submit_data_done, id);
        await(() -> texts(root).stream().filter(text -> text.startsWith(done)).findFirst().orElse(null));
    }

    private static <T> T await(Supplier<T> condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            T value = condition.get();
            if (value != null) {
                return value;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    private static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static View find(View root, String text) {
        List<View> views = new ArrayList<>();
        views.add(root);
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            // A button shows its title and description in one text
            if (view instanceof TextView && (((TextView) view).getText().toString() + "\n").startsWith(text + "\n")) {
                return view;
            }
            if (view instanceof ViewGroup) {
                for (int j = 0; j < ((ViewGroup) view).getChildCount(); j++) {
                    views.add(((ViewGroup) view).getChildAt(j));
                }
            }
        }
        throw new AssertionError("no " + text);
    }
}
