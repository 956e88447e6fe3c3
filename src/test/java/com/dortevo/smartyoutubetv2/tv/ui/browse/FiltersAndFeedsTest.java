package com.dortevo.smartyoutubetv2.tv.ui.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;

import com.dortevo.mediaserviceinterfaces.data.MediaGroup;
import com.dortevo.smartyoutubetv2.common.app.models.data.BrowseSection;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.models.data.VideoGroup;
import com.dortevo.smartyoutubetv2.common.app.presenters.BrowsePresenter;
import com.dortevo.smartyoutubetv2.common.misc.BlockedChannelManager;
import com.dortevo.smartyoutubetv2.common.misc.ContentFilters;
import com.dortevo.smartyoutubetv2.common.misc.MediaServiceManager;
import com.dortevo.smartyoutubetv2.common.misc.Skins;
import com.dortevo.sharedutils.okhttp.OkHttpManager;
import com.dortevo.smartyoutubetv2.common.prefs.CollaborationsData;
import com.dortevo.smartyoutubetv2.common.prefs.FilterExclusionData;
import com.dortevo.smartyoutubetv2.common.prefs.HiddenVideosData;
import com.dortevo.smartyoutubetv2.common.prefs.OldVideosData;
import com.dortevo.smartyoutubetv2.common.prefs.WatchLaterData;
import com.dortevo.youtubeapi.service.YouTubeSignInService;
import com.dortevo.smartyoutubetv2.common.prefs.CategoryFilterData;
import com.dortevo.smartyoutubetv2.common.prefs.DuplicatesData;
import com.dortevo.smartyoutubetv2.common.prefs.HomeRowsData;
import com.dortevo.smartyoutubetv2.common.prefs.MembersData;
import com.dortevo.smartyoutubetv2.common.prefs.SectionFilterData;
import com.dortevo.smartyoutubetv2.common.prefs.StreamedData;
import com.dortevo.smartyoutubetv2.tv.MainApplication;
import com.dortevo.smartyoutubetv2.tv.RunApp;
import com.dortevo.smartyoutubetv2.tv.ui.modern.FreshStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Request;
import stubserver.StubServer;

/** Content filters on the browse sections, home row order and the feeds. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class, qualifiers = "w960dp-h540dp-land-television-mdpi")
public class FiltersAndFeedsTest {
    private static final String SPACE_DESK = "UCspacedesk00000000000006";
    private static final String COLLABORATION = "spaceShrt04";
    private StubServer mServer;

    @Before
    public void setUp() throws Exception {
        FreshStart.apply(BrowsePresenter.class);
        mServer = StubServer.start(0);
    }

    @After
    public void tearDown() {
        mServer.stop();
        // The settings outlive the test in their app-wide holders
        Context context = RuntimeEnvironment.getApplication();
        HomeRowsData.instance(context).setRows(Arrays.asList(new HomeRowsData.Row(HomeRowsData.Row.TYPE_SERVICE, 0, null)));
        CategoryFilterData.all(context)[0].setMode(SectionFilterData.MODE_OFF);
        StreamedData.instance(context).setMode(SectionFilterData.MODE_OFF);
        MembersData.instance(context).setMode(MembersData.MODE_OFF);
        DuplicatesData.instance(context).setSectionEnabled(0, false);
        for (SectionFilterData filter : new SectionFilterData[] {WatchLaterData.instance(context), OldVideosData.instance(context),
                CollaborationsData.instance(context)}) {
            filter.setMode(SectionFilterData.MODE_OFF);
        }
        MediaServiceManager.instance().signOut();
        Skins.setProvider(null);
    }

    /** Blocking a channel (as the video menu does) hides the channel's videos and lists it in the blocked section; unblock undoes both. */
    @Test
    public void blockingAChannelFromTheMenuHidesItsVideosAndListsIt() {
        Activity browse = openHome();
        Video video = new Video();
        video.videoId = "gardenTom01";
        video.channelId = "UCgardenworks000000000001";
        video.author = "Garden Works";

        BlockedChannelManager.instance(browse).block(video);
        RunApp.idleUntil(() -> texts(browse).contains("Blocked channels") && !texts(browse).contains("Growing tomatoes"), 20_000);

        assertTrue(texts(browse), texts(browse).contains("\"Blocked channels\""));
        assertFalse(texts(browse), texts(browse).contains("Growing tomatoes"));

        BlockedChannelManager.instance(browse).unblock(video);
        RunApp.idleUntil(() -> texts(browse).contains("Growing tomatoes"), 10_000);
        assertTrue(texts(browse), texts(browse).contains("Growing tomatoes"));
    }

    /** Home rows follow the saved order; a category filter in hide mode drops its rows. */
    @Test
    public void homeRowsFollowTheSavedOrderAndCategoryFilters() {
        Context context = RuntimeEnvironment.getApplication();
        HomeRowsData.instance(context).setRows(Arrays.asList(
                new HomeRowsData.Row(HomeRowsData.Row.TYPE_KIND, 10, null), // Music first
                new HomeRowsData.Row(HomeRowsData.Row.TYPE_KIND, 4, null), // then Shorts
                new HomeRowsData.Row(HomeRowsData.Row.TYPE_SERVICE, 0, null)));

        Activity browse = openHome();
        String texts = texts(browse);
        assertTrue(texts, texts.indexOf("\"Music\"") >= 0 && texts.indexOf("\"Music\"") < texts.indexOf("\"Shorts\"", texts.indexOf("\"Music\"")));

        CategoryFilterData.all(context)[0].setMode(SectionFilterData.MODE_HIDE); // music
        BrowsePresenter.instance(browse).refresh();
        RunApp.idleUntil(() -> !texts(browse).contains("\"Music\""), 10_000);
        assertFalse(texts(browse), texts(browse).contains("\"Music\""));
    }

    /** Filter rules: each filter hides what it says when on, and nothing when off. */
    @Test
    public void filtersHideWhatTheySayOnlyWhenOn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        System.setProperty(com.dortevo.youtubeapi.common.helpers.ApiClient.BASE_URL_PROPERTY, mServer.getBaseUrl());
        List<String> all = homeIds(context);
        assertTrue(all.toString(), all.contains("codeStrm05x") && all.contains("codeMembr06"));
        assertNotEquals(all.size(), new HashSet<>(all).size()); // some videos show in several rows

        DuplicatesData.instance(context).setSectionEnabled(0, true);
        List<String> unique = homeIds(context);
        assertEquals(new HashSet<>(all).size(), unique.size());
        DuplicatesData.instance(context).setSectionEnabled(0, false);

        StreamedData.instance(context).setMode(SectionFilterData.MODE_HIDE);
        List<String> noStreamed = homeIds(context);
        assertFalse(noStreamed.contains("codeStrm05x"));
        assertTrue(noStreamed.contains("codeRegex01") && noStreamed.contains("codeMembr06"));
        StreamedData.instance(context).setMode(SectionFilterData.MODE_MARK); // marks, doesn't hide
        assertTrue(homeIds(context).contains("codeStrm05x"));

        MembersData.instance(context).setMode(MembersData.MODE_HIDE_EVERYWHERE);
        List<String> noMembers = homeIds(context);
        assertFalse(noMembers.contains("codeMembr06"));
        assertTrue(noMembers.contains("codeStrm05x"));
        MembersData.instance(context).setMode(MembersData.MODE_OFF);
        assertEquals(all, homeIds(context));
    }

    /** Signed in, the Notifications section of the rail shows the new videos of the channels whose bell is on. */
    @Test
    public void notificationsSectionShowsNewVideosOfBelledChannels() throws Exception {
        Activity browse = openHome();
        signIn("ann@example.com"); // bell on: Garden Works, Kitchen Lab; off: Byte Sized Code, Space Desk
        RunApp.idleUntil(() -> browse.getCurrentFocus() != null, 10_000);
        assertEquals(browse, RunApp.current());
        RunApp.press(KeyEvent.KEYCODE_DPAD_LEFT); // to the rail
        for (int i = 0; i < 5; i++) { // Home, Shorts, Subscriptions, Channels, History, Notifications
            RunApp.press(KeyEvent.KEYCODE_DPAD_DOWN);
        }
        RunApp.idleUntil(() -> texts(browse).contains("No-knead bread") && !texts(browse).contains("Regular expressions"), 20_000);
        String texts = texts(browse) + browse.getCurrentFocus();
        assertTrue(texts, texts.contains("No-knead bread, step by step") && texts.contains("Greenhouse open day"));
        assertFalse(texts, texts.contains("Regular expressions from zero") || texts.contains("What the far side of the Moon hides"));
    }

    /**
     * Filter rules: hidden, old, collaboration and watch-later cards go while their filter hides them; a channel excluded
     * from a filter keeps its cards under the filters that allow it, and old videos still go.
     */
    @Test
    public void hiddenOldCollaborationAndWatchLaterFiltersWithChannelExclusions() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        System.setProperty(com.dortevo.youtubeapi.common.helpers.ApiClient.BASE_URL_PROPERTY, mServer.getBaseUrl());
        signIn("ann@example.com"); // her Watch later list: spaceRock02, trailShoe02
        List<String> all = channelIds(context);
        assertTrue(all.toString(), all.containsAll(Arrays.asList("spaceRock02", "spaceOld005", "spaceStar03", "spaceMoon01")));
        assertTrue(all.contains(COLLABORATION));

        HiddenVideosData.instance(context).hide(BrowseSection.ID_CHANNELS, "spaceMoon01");
        WatchLaterData.instance(context).setMode(SectionFilterData.MODE_HIDE);
        OldVideosData.instance(context).setMode(SectionFilterData.MODE_HIDE);
        CollaborationsData.instance(context).setMode(SectionFilterData.MODE_HIDE);
        List<String> filtered = channelIds(context);
        assertFalse(filtered.toString(), filtered.contains("spaceMoon01") || filtered.contains("spaceRock02")
                || filtered.contains("spaceOld005") || filtered.contains(COLLABORATION));
        assertTrue(filtered.contains("spaceStar03")); // a month old

        FilterExclusionData exclusions = FilterExclusionData.instance(context);
        for (int filter : FilterExclusionData.FILTERS) {
            exclusions.setExcluded(filter, SPACE_DESK, "Space Desk", true);
        }
        List<String> excluded = channelIds(context);
        assertTrue(excluded.toString(), excluded.contains("spaceRock02") && excluded.contains(COLLABORATION));
        assertFalse(excluded.contains("spaceOld005") || excluded.contains("spaceMoon01"));
        for (int filter : FilterExclusionData.FILTERS) {
            exclusions.setExcluded(filter, SPACE_DESK, "Space Desk", false);
        }
    }

    private Activity openHome() {
        RunApp.start(mServer);
        return RunApp.idleUntil(() -> texts(RunApp.current()).contains("\"Recommended\"") || texts(RunApp.current()).contains("\"Music\""), 20_000);
    }

    /** The ids of the Home cards after the filters the browse screen applies. */
    private static List<String> homeIds(Context context) {
        List<MediaGroup> home = MediaServiceManager.instance().getContentService().getHomeObserve().blockingFirst();
        ContentFilters filters = new ContentFilters(context, BrowseSection.ID_HOME);
        List<List<MediaGroup>> resolved = new ArrayList<>();
        filters.resolve(home).subscribe(resolved::add);
        RunApp.idleUntil(() -> !resolved.isEmpty(), 10_000); // the saved flags are read back on the main thread
        List<String> ids = new ArrayList<>();
        for (MediaGroup group : resolved.get(0)) {
            for (Video video : filters.apply(VideoGroup.from(null, 0, group)).getVideos()) {
                ids.add(video.videoId);
            }
        }
        return ids;
    }

    /** The ids of Space Desk's cards in the channels section after the filters; its short is made a collaboration. */
    private static List<String> channelIds(Context context) {
        List<MediaGroup> groups = MediaServiceManager.instance().getContentService().getChannelObserve(SPACE_DESK).blockingFirst();
        ContentFilters filters = new ContentFilters(context, BrowseSection.ID_CHANNELS);
        filters.resolve(groups).blockingSubscribe();
        List<String> ids = new ArrayList<>();
        for (MediaGroup group : groups) {
            VideoGroup videos = VideoGroup.from(null, 0, group);
            for (Video video : videos.getVideos()) {
                video.author = COLLABORATION.equals(video.videoId) ? "Space Desk and Synth Waves" : video.author;
            }
            for (Video video : filters.apply(videos).getVideos()) {
                ids.add(video.videoId);
            }
        }
        return ids;
    }

    private static void signIn(String email) throws Exception {
        YouTubeSignInService service = YouTubeSignInService.instance();
        YouTubeSignInService.DeviceCode code = service.getDeviceCodeObserve().blockingFirst();
        Request approve = new Request.Builder().url(code.getVerificationUrl() + "?user_code=" + code.getUserCode() + "&account=" + email).build();
        OkHttpManager.instance().getClient().newCall(approve).execute().close();
        // On this (the main) thread: the profile change reaches the data listeners there
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> Schedulers.trampoline());
        try {
            service.signInObserve(code).blockingFirst();
        } finally {
            RxJavaPlugins.setComputationSchedulerHandler(null);
        }
    }

    private static String texts(Activity activity) {
        return RunApp.texts(activity.getWindow().getDecorView(), new StringBuilder()).toString();
    }
}
