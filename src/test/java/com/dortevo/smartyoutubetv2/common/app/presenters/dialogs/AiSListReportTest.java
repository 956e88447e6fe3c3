package com.dortevo.smartyoutubetv2.common.app.presenters.dialogs;

import static com.dortevo.smartyoutubetv2.tv.ui.dialogs.DialogScreen.click;
import static com.dortevo.smartyoutubetv2.tv.ui.dialogs.DialogScreen.texts;
import static com.dortevo.smartyoutubetv2.tv.ui.dialogs.DialogScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.misc.BlockedChannelManager;
import com.dortevo.smartyoutubetv2.common.prefs.AiSListFilterData;
import com.dortevo.smartyoutubetv2.tv.ui.dialogs.AppDialogActivity;
import com.dortevo.smartyoutubetv2.tv.ui.dialogs.DialogScreen;
import com.dortevo.smartyoutubetv2.tv.MainApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.AiSListRoutes;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class) // the program's skins and screens
public class AiSListReportTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    @Rule
    public final DialogScreen.ServiceStandIn mServiceStandIn = new DialogScreen.ServiceStandIn();

    @Test
    public void reportReachesTheServiceAndBlocksTheChannelWhenSet() throws Exception {
        AiSListFilterData.instance(mApp).setBlockOnReportEnabled(true);
        Video video = video("trailAlps01", "Trail Runners");
        boolean[] blocked = {false};

        AiSListReportPresenter.instance(mApp).report(video, () -> blocked[0] = true);
        AppDialogActivity confirm = DialogScreen.openStarted(AppDialogActivity.class).get();
        assertEquals("Report @trailrunners as Anonymous?", texts(confirm).get(0));
        click(confirm, mApp.getString(android.R.string.ok));

        waitFor(() -> blocked[0]);
        assertEquals("@trailrunners", AiSListRoutes.getReports().get(0).get("handle").getAsString());
        assertEquals("https://www.youtube.com/watch?v=trailAlps01", AiSListRoutes.getReports().get(0).get("videoUrl").getAsString());
        assertTrue(BlockedChannelManager.instance(mApp).isBlocked(video));
        assertEquals("@trailrunners reported\nChannel blocked", ShadowToast.getTextOfLatestToast());

        // The same channel again: the app knows it was reported and sends nothing
        AiSListReportPresenter.instance(mApp).report(video("trailShoe02", "Trail Runners"), null);
        waitFor(() -> "You already reported @trailrunners".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, AiSListRoutes.getReports().size());
    }

    @Test
    public void aRefusedReportIsNotRecordedNorBlocks() throws Exception {
        AiSListFilterData.instance(mApp).setBlockOnReportEnabled(true);
        Video video = video("synthNight1", "Synthwaves");

        AiSListReportPresenter.instance(mApp).report(video, null);
        click(DialogScreen.openStarted(AppDialogActivity.class).get(), mApp.getString(android.R.string.ok));

        waitFor(() -> "@synthwaves is already on the list".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(BlockedChannelManager.instance(mApp).isBlocked(video));
    }

    private static Video video(String videoId, String author) {
        Video video = new Video();
        video.videoId = videoId;
        video.author = author;
        return video;
    }
}
