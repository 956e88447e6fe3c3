package com.dortevo.smartyoutubetv2.tv.ui.modern.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.leanback.widget.VerticalGridView;

import com.dortevo.mediaserviceinterfaces.data.MediaItem;
import com.dortevo.sharedutils.okhttp.OkHttpManager;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.ChannelPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.ChannelUploadsPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.PlaybackPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.SearchPresenter;
import com.dortevo.smartyoutubetv2.common.misc.MediaServiceManager;
import com.dortevo.smartyoutubetv2.common.misc.Skins;
import com.dortevo.smartyoutubetv2.tv.MainApplication;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.RunApp;
import com.dortevo.smartyoutubetv2.tv.ui.modern.FreshStart;
import com.dortevo.smartyoutubetv2.tv.ui.dialogs.DialogScreen;
import com.dortevo.smartyoutubetv2.tv.ui.modern.dialogs.ModernDialogActivity;
import com.dortevo.smartyoutubetv2.tv.ui.modern.search.ModernSearchActivity;
import com.dortevo.youtubeapi.common.helpers.ApiClient;
import com.dortevo.youtubeapi.service.YouTubeSignInService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;


import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Request;
import okhttp3.Response;
import stubserver.StubServer;

/** The channel and uploads screens, opened from cards of the search screen after the launcher's start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class, qualifiers = "w960dp-h540dp-land-television-mdpi")
public class ChannelScreenTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private StubServer mServer;

    @Before
    public void setUp() throws Exception {
        FreshStart.apply(SearchPresenter.class, ChannelPresenter.class, ChannelUploadsPresenter.class);
        mServer = StubServer.start(0);
    }

    @After
    public void tearDown() {
        MediaServiceManager.instance().signOut();
        AppDialogPresenter.instance(mApp).closeDialog();
        mServer.stop();
        Skins.setProvider(null);
    }

    /** Header and shelves from the stand-in; Play opens the first video; subscribe reaches the stand-in; a search inside the channel keeps its matching videos only, from every page of results. */
    @Test
    public void channelHeaderShelvesPlaySubscribeAndSearch() throws Exception {
        Activity channel = openCard("space", "Space Desk", ModernChannelActivity.class);
        RunApp.idleUntil(() -> texts(channel).contains("How rockets land themselves"), 10_000);

        assertEquals("Space Desk", ((TextView) channel.findViewById(R.id.modern_channel_name)).getText().toString());
        assertEquals("2.0M subscribers", ((TextView) channel.findViewById(R.id.modern_channel_info)).getText().toString());
        assertTrue(texts(channel), texts(channel).contains("\"Videos\""));
        ViewGroup pills = channel.findViewById(R.id.modern_channel_actions);

        // Play: the first video of the first shelf (the newest upload)
        pills.getChildAt(0).performClick();
        assertEquals("spaceMoon01", PlaybackPresenter.instance(mApp).getVideo().videoId);
        assertTrue(shadowOf(mApp).getNextStartedActivity().getComponent().getClassName().contains("Playback"));

        // Subscribe, from the channel's menu, for an account that doesn't follow the channel yet
        signIn("bob@example.com");
        pills.getChildAt(1).performClick();
        ActivityController<ModernDialogActivity> menu = DialogScreen.openStarted(ModernDialogActivity.class);
        DialogScreen.click(menu.get(), mApp.getString(R.string.action_subscribe));
        DialogScreen.waitFor(() -> subscribed("Space Desk"));
        menu.pause().stop().destroy();

        // Search in the channel: "the" is in titles of several channels, not in all of this one's
        pills.getChildAt(2).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.simple_edit_value)).setText("the");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RunApp.idleUntil(() -> texts(channel).contains("\"the\""), 10_000);

        assertTrue(texts(channel), texts(channel).contains("What the far side of the Moon hides"));
        assertFalse(texts(channel), texts(channel).contains("Ten years of telescope images"));
        assertFalse(texts(channel), texts(channel).contains("Running the alpine ridge"));
        assertFalse(texts(channel), texts(channel).contains("\"Videos\""));

        // "e" is in most titles: this channel's matches on the second page of results count too
        pills.getChildAt(2).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.simple_edit_value)).setText("e");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RunApp.idleUntil(() -> texts(channel).contains("\"e\""), 10_000);

        assertTrue(texts(channel), texts(channel).contains("Counting stars: a sky survey"));
    }

    /** Opened with a video (as the player opens it) the header shows the channel's subscribers; sorting oldest first reverses the shelves. */
    @Test
    public void openedWithAVideoShowsSubscribersAndSortsOldestFirst() throws Exception {
        System.setProperty(ApiClient.BASE_URL_PROPERTY, mServer.getBaseUrl());
        Video video = new Video();
        video.videoId = "spaceMoon01";
        video.channelId = "UCspacedesk00000000000006";
        video.author = "Space Desk";
        ChannelPresenter.instance(mApp).openChannel(video);
        Activity channel = RunApp.idleUntil(() -> RunApp.current() != null && texts(RunApp.current()).contains("How rockets land themselves"), 10_000);
        assertEquals("2.0M subscribers", ((TextView) channel.findViewById(R.id.modern_channel_info)).getText().toString());

        ViewGroup pills = channel.findViewById(R.id.modern_channel_actions);
        pills.getChildAt(3).performClick();
        DialogScreen.click(DialogScreen.openStarted(ModernDialogActivity.class).get(), mApp.getString(R.string.sort_oldest));
        pills.getChildAt(0).performClick(); // Play: now the oldest upload
        assertEquals("spaceOld005", PlaybackPresenter.instance(mApp).getVideo().videoId);
    }

    /** A playlist card opens the uploads grid, which loads the next page at its end. */
    @Test
    public void uploadsGridLoadsMoreAtItsEnd() {
        Activity uploads = openCard("catalog tour", "Catalog tour", ModernChannelUploadsActivity.class);
        VerticalGridView grid = findGrid(uploads.getWindow().getDecorView());
        RunApp.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0, 10_000);
        assertEquals(12, grid.getAdapter().getItemCount());

        grid.setSelectedPosition(11);
        RunApp.idleUntil(() -> grid.getAdapter().getItemCount() > 12, 10_000);

        assertEquals(19, grid.getAdapter().getItemCount());
    }

    /** From the launcher to the search screen, searches the query and clicks the result card with the title. */
    private Activity openCard(String query, String title, Class<? extends Activity> screen) {
        RunApp.start(mServer);
        Activity browse = RunApp.idleUntil(() -> texts(RunApp.current()).contains("Growing tomatoes"), 20_000);
        browse.findViewById(R.id.modern_top_bar_search).performClick();
        Activity search = RunApp.idleUntil(() -> RunApp.current() instanceof ModernSearchActivity, 10_000);
        EditText field = search.findViewById(R.id.modern_search_field);
        field.setText(query);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RunApp.idleUntil(() -> texts(search).contains("\"" + title + "\""), 10_000);

        DialogScreen.click(search, title);
        return RunApp.idleUntil(() -> screen.isInstance(RunApp.current()), 10_000);
    }

    private static boolean subscribed(String channel) {
        for (MediaItem item : MediaServiceManager.instance().getContentService().getSubscribedChannelsObserve().blockingFirst().getMediaItems()) {
            if (channel.equals(item.getTitle())) {
                return true;
            }
        }
        return false;
    }

    private static void signIn(String email) throws Exception {
        YouTubeSignInService service = YouTubeSignInService.instance();
        YouTubeSignInService.DeviceCode code = service.getDeviceCodeObserve().blockingFirst();
        Request approve = new Request.Builder().url(code.getVerificationUrl() + "?user_code=" + code.getUserCode() + "&account=" + email).build();
        try (Response response = OkHttpManager.instance().getClient().newCall(approve).execute()) {
            assertEquals(200, response.code());
        }
        // The account is added on this (the main) thread: the profile change reaches the data
        // listeners there, as those of the players that earlier tests left behind expect
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> Schedulers.trampoline());
        try {
            service.signInObserve(code).blockingFirst();
        } finally {
            RxJavaPlugins.setComputationSchedulerHandler(null);
        }
    }

    private static VerticalGridView findGrid(View view) {
        if (view instanceof VerticalGridView) {
            return (VerticalGridView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                VerticalGridView found = findGrid(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String texts(Activity activity) {
        return RunApp.texts(activity.getWindow().getDecorView(), new StringBuilder()).toString();
    }
}
