package com.dortevo.youtubeapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.dortevo.googlecommon.common.helpers.DefaultHeaders;
import com.dortevo.mediaserviceinterfaces.MediaItemService;
import com.dortevo.mediaserviceinterfaces.data.EndScreenItem;
import com.dortevo.mediaserviceinterfaces.data.InfoCardItem;
import com.dortevo.mediaserviceinterfaces.data.MediaGroup;
import com.dortevo.mediaserviceinterfaces.data.MediaItem;
import com.dortevo.mediaserviceinterfaces.data.MediaItemFormatInfo;
import com.dortevo.mediaserviceinterfaces.data.MediaItemMetadata;
import com.dortevo.mediaserviceinterfaces.data.PlaylistInfo;
import com.dortevo.mediaserviceinterfaces.oauth.Account;
import com.dortevo.sharedutils.okhttp.OkHttpManager;
import com.dortevo.sharedutils.prefs.GlobalPreferences;
import com.dortevo.smartyoutubetv2.common.misc.FormatInfoPrefetcher;
import com.dortevo.smartyoutubetv2.common.misc.MediaServiceManager;
import com.dortevo.smartyoutubetv2.common.prefs.AppPrefs;
import com.dortevo.youtubeapi.actions.ActionsServiceWrapper;
import com.dortevo.youtubeapi.browse.v2.BrowseService2Wrapper;
import com.dortevo.youtubeapi.browse.v2.HistoryShortsCache;
import com.dortevo.youtubeapi.browse.v2.SubscriptionsCursor;
import com.dortevo.youtubeapi.browse.v2.gen.BrowseResult;
import com.dortevo.youtubeapi.channelgroups.ChannelGroupServiceImpl;
import com.dortevo.youtubeapi.common.helpers.ApiClient;
import com.dortevo.youtubeapi.service.YouTubeSignInService;
import com.dortevo.youtubeapi.service.internal.KeptTokens;
import com.dortevo.youtubeapi.videoinfo.V2.ClientAttempts;
import com.dortevo.youtubeapi.videoinfo.V2.FetchStages;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Request;
import okhttp3.Response;
import stubserver.StubServer;

/**
 * The service layer against the stand-in server: what each section serves, its next pages, and how
 * ratings, subscriptions and playlist edits change what is served next.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoServiceTest {
    private StubServer mServer;
    private MediaServiceManager mManager;

    @Before
    public void setUp() throws Exception {
        mServer = StubServer.start(0);
        System.setProperty(ApiClient.BASE_URL_PROPERTY, mServer.getBaseUrl());
        GlobalPreferences.instance(RuntimeEnvironment.getApplication());
        mManager = MediaServiceManager.instance();
        mManager.selectAccount(null);
    }

    @After
    public void tearDown() {
        mManager.selectAccount(null);
        mServer.stop();
    }

    @Test
    public void homeShelvesAndTheirNextPages() {
        List<MediaGroup> shelves = mManager.getContentService().getHomeObserve().blockingFirst();
        assertEquals("Recommended", shelves.get(0).getTitle());
        assertEquals("Shorts", shelves.get(shelves.size() - 1).getTitle());
        assertTrue(shelves.get(shelves.size() - 1).getMediaItems().get(0).isShorts());

        MediaGroup page = shelves.get(0);
        Set<String> seen = new HashSet<>();
        int pages = 0;
        while (page != null) {
            for (MediaItem item : page.getMediaItems()) {
                assertTrue("twice: " + item.getVideoId(), seen.add(item.getVideoId()));
                assertFalse(item.isShorts() || item.isLive());
            }
            pages++;
            page = page.getNextPageKey() != null ? mManager.getContentService().continueGroupObserve(page).blockingFirst() : null;
        }
        assertEquals(19, seen.size());
        assertEquals(4, pages);
    }

    @Test
    public void signedInSectionsAndTheirChanges() throws Exception {
        List<Account> changes = new ArrayList<>();
        MediaServiceManager.AccountChangeListener listener = changes::add;
        mManager.addAccountListener(listener);
        signIn("ann@example.com");
        mManager.removeAccountListener(listener);
        assertEquals("ann@example.com", changes.get(0).getEmail());
        assertEquals("ann@example.com", AppPrefs.instance(RuntimeEnvironment.getApplication()).getProfileName());

        MediaGroup subscriptions = mManager.getContentService().getSubscriptionsObserve().blockingFirst();
        assertFalse(subscriptions.isEmpty());
        for (MediaItem item : subscriptions.getMediaItems()) {
            assertFalse(item.getChannelId().startsWith("UCtrail") || item.getChannelId().startsWith("UCsynth"));
        }

        List<MediaGroup> history = mManager.getContentService().getHistoryObserve().blockingFirst();
        assertEquals("spaceMoon01", history.get(0).getMediaItems().get(0).getVideoId());
        assertEquals("kitchShort4", history.get(1).getMediaItems().get(0).getVideoId());

        // A like shows in the metadata and in the Liked playlist; a subscribe in the channels section.
        mManager.getMediaItemService().setLikeObserve("trailAlps01").blockingSubscribe();
        assertEquals(Integer.valueOf(1), ActionsServiceWrapper.getRecentLikeStatus("trailAlps01"));
        assertEquals(MediaItemMetadata.LIKE_STATUS_LIKE,
                mManager.getMediaItemService().getMetadataObserve("trailAlps01", null, 0).blockingFirst().getLikeStatus());
        List<MediaItem> playlists = mManager.getContentService().getPlaylistsObserve().blockingFirst().getMediaItems();
        assertEquals("Watch later", playlists.get(0).getTitle());
        assertEquals("Liked videos", playlists.get(1).getTitle());
        MediaGroup liked = mManager.getContentService().getGroupObserve(playlists.get(1)).blockingFirst();
        assertEquals("trailAlps01", liked.getMediaItems().get(0).getVideoId());

        assertFalse(titles(mManager.getContentService().getSubscribedChannelsObserve().blockingFirst()).contains("Trail Runners"));
        mManager.getMediaItemService().subscribeObserve("UCtrailrunners00000000004", "Trail Runners").blockingSubscribe();
        assertTrue(titles(mManager.getContentService().getSubscribedChannelsObserve().blockingFirst()).contains("Trail Runners"));
        assertTrue(mManager.getMediaItemService().getMetadataObserve("trailAlps01", null, 0).blockingFirst().isSubscribed());
        MediaItemMetadata channel = mManager.getMediaItemService().getChannelMetadataObserve("UCtrailrunners00000000004").blockingFirst();
        assertTrue(channel.isSubscribed());
        assertFalse(channel.isNotificationsEnabled());
        assertEquals("56.7K subscribers", channel.getSubscriberCount());
        assertEquals("Videos", channel.getSuggestions().get(0).getTitle());
        assertTrue(mManager.getMediaItemService().getChannelMetadataObserve("UCgardenworks000000000001").blockingFirst().isNotificationsEnabled());
        assertEquals("Trail Runners", ChannelGroupServiceImpl.findChannelGroupById(ChannelGroupServiceImpl.SUBSCRIPTIONS_GROUP_ID)
                .getItems().get(0).getTitle());
    }

    @Test
    public void subscriptionsPagesAndNotificationFeed() throws Exception {
        signIn("ann@example.com");
        MediaGroup first = mManager.getContentService().getSubscriptionsObserve().blockingFirst();
        MediaItem last = first.getMediaItems().get(first.getMediaItems().size() - 1);
        long lastMs = publishedMs(last);
        assertEquals(Long.valueOf(lastMs / 1000), SubscriptionsCursor.INSTANCE.getTime(first.getNextPageKey()));

        MediaGroup second = mManager.getContentService().continueGroupObserve(first).blockingFirst();
        assertTrue(publishedMs(second.getMediaItems().get(0)) <= lastMs);
        assertFalse(second.getMediaItems().get(0).getVideoId().equals(last.getVideoId()));

        // The notification feed holds the subscriptions of the channels with the bell on only.
        MediaGroup notifications = mManager.getContentService().getNotificationsObserve().blockingFirst();
        assertEquals(MediaGroup.TYPE_NOTIFICATIONS, notifications.getType());
        assertFalse(notifications.isEmpty());
        for (MediaItem item : notifications.getMediaItems()) {
            assertTrue(item.getChannelId(), item.getChannelId().startsWith("UCgarden") || item.getChannelId().startsWith("UCkitchen"));
        }
    }

    @Test
    public void accountTheServiceNoLongerKnowsIsSignedOut() throws Exception {
        signIn("bob@example.com");
        mServer.stop();
        mServer = StubServer.start(0);
        System.setProperty(ApiClient.BASE_URL_PROPERTY, mServer.getBaseUrl());
        assertTrue(mManager.getContentService().getSubscriptionsObserve().blockingFirst().isEmpty());
        assertNull(mManager.getSelectedAccount());
    }

    @Test
    public void channelGroupFeedPutsLiveFirstThenNewest() {
        MediaGroup feed = mManager.getContentService().getChannelsFeedObserve(
                Arrays.asList("UCsynthwaves0000000000005", "UCgardenworks000000000001")).blockingFirst();
        List<String> ids = new ArrayList<>();
        for (MediaItem item : feed.getMediaItems()) {
            ids.add(item.getVideoId());
        }
        assertEquals(new HashSet<>(Arrays.asList("synthLive03", "gardenLive5")), new HashSet<>(ids.subList(0, 2)));
        assertEquals(Arrays.asList("synthNight1", "gardenTom01", "gardenSoil2", "synthPatch2", "gardenPrun3"), ids.subList(2, ids.size()));
    }

    @Test
    public void removedHistoryShortLeavesKeptChainAndServer() throws Exception {
        signIn("ann@example.com");
        MediaItem shortItem = mManager.getContentService().getHistoryObserve().blockingFirst().get(1).getMediaItems().get(0);
        assertEquals("kitchShort4", shortItem.getVideoId());
        mManager.getMediaItemService().removeFromHistoryObserve(shortItem.getFeedbackToken()).blockingSubscribe();
        assertFalse(HistoryShortsCache.INSTANCE.get().getShorts().stream().anyMatch(s -> "kitchShort4".equals(s.getVideoRenderer().getVideoId())));
        assertEquals("gardenShrt4", mManager.getContentService().getHistoryObserve().blockingFirst().get(1).getMediaItems().get(0).getVideoId());
    }

    @Test
    public void playlistOpensAtPositionAndEditsShowAtOnce() throws Exception {
        BrowseResult.Section from = BrowseService2Wrapper.getPlaylist("PLcatalogTour", 14);
        assertEquals(Integer.valueOf(14), from.getItems().get(0).getVideoRenderer().getPlaylistIndex());

        signIn("bob@example.com");
        List<PlaylistInfo> infos = mManager.getMediaItemService().getPlaylistsInfoObserve("spaceMoon01").blockingFirst();
        assertFalse(infos.get(0).isSelected());
        mManager.getMediaItemService().addToPlaylistObserve("WL", "spaceMoon01").blockingSubscribe();
        assertTrue(mManager.getMediaItemService().getPlaylistsInfoObserve("spaceMoon01").blockingFirst().get(0).isSelected());

        try {
            mManager.getMediaItemService().addToPlaylistObserve("PLgardenBasics", "spaceMoon01").blockingSubscribe();
            fail("another's playlist was edited");
        } catch (RuntimeException expected) {
            assertFalse(mManager.getMediaItemService().getPlaylistsInfoObserve("spaceMoon01").blockingFirst().size() > 1);
        }
    }

    @Test
    public void searchWithFiltersAndSuggestions() {
        assertTrue(mManager.getContentService().getSearchTagsObserve("brea").blockingFirst().contains("no-knead bread, step by step"));

        List<MediaItem> all = mManager.getContentService().getSearchObserve("code", 0).blockingFirst().get(0).getMediaItems();
        assertEquals(MediaItem.TYPE_CHANNEL, all.get(0).getType());
        // 1 = uploaded in the last hour... 2 = today; 256 = videos only
        List<MediaItem> today = mManager.getContentService().getSearchObserve("code", 2).blockingFirst().get(0).getMediaItems();
        assertEquals(2, today.size());
        for (MediaItem item : today) {
            assertEquals(MediaItem.TYPE_VIDEO, item.getType());
            assertTrue(item.getSecondTitle().toString().contains("hour"));
        }
        assertTrue(mManager.getContentService().getSearchObserve("code", 8192).blockingFirst().get(0).isEmpty());
    }

    @Test
    public void formatInfoEndScreenAndCards() {
        MediaItemFormatInfo info = mManager.getMediaItemService().getFormatInfoObserve("gardenTom01").blockingFirst();
        assertFalse(info.isUnplayable());
        assertEquals(mServer.getBaseUrl() + "/media/gardenTom01.mp4", info.getUrlFormats().get(0).getUrl());
        assertEquals("ok", ClientAttempts.get("gardenTom01").get(0).result);
        FetchStages.Stage fetch = FetchStages.take("gardenTom01").stream().filter(stage -> stage.depth == 0).findFirst().get();
        assertEquals("fetch", fetch.name);
        assertEquals("TVHTML5", fetch.detail);
        assertEquals("asr", info.getSubtitles().get(1).getType());
        assertTrue(info.getPublishedDate() < System.currentTimeMillis() - 19 * 3_600_000L);

        List<EndScreenItem> endScreen = mManager.getMediaItemService().getEndScreenObserve("gardenTom01").blockingFirst();
        assertEquals(0, endScreen.get(0).getType());
        assertEquals(2, endScreen.get(2).getType());
        assertEquals(1, endScreen.get(3).getType());
        assertEquals("PLgardenBasics", endScreen.get(3).getPlaylistId());
        assertEquals(3000, endScreen.get(0).getStartMs());
        assertEquals(6000, endScreen.get(0).getEndMs());
        assertEquals(info.getEndScreen().size(), endScreen.size());

        List<InfoCardItem> cards = mManager.getMediaItemService().getInfoCardsObserve("gardenTom01").blockingFirst();
        assertEquals(1500, cards.get(0).getStartMs());
        assertNotNull(cards.get(0).getVideoId());
    }

    /** A prefetch leaves the played video's answer kept; the player's fetch takes the prefetched one. */
    @Test
    public void prefetchedFormatsAreTakenByThePlayersFetch() {
        MediaItemService service = mManager.getMediaItemService();
        MediaItemFormatInfo played = service.getFormatInfoObserve("kitchBread1").blockingFirst();
        FormatInfoPrefetcher.instance().prefetch("kitchPasta2");
        MediaItemFormatInfo prefetched = FormatInfoPrefetcher.instance().take("kitchPasta2").blockingFirst();

        assertSame(played, service.getFormatInfoObserve("kitchBread1").blockingFirst());
        assertSame(prefetched, service.getFormatInfoObserve("kitchPasta2").blockingFirst());
        List<FetchStages.Stage> stages = FetchStages.take("kitchPasta2");
        assertTrue(stages.stream().anyMatch(stage -> "player".equals(stage.name) && "TVHTML5, ahead".equals(stage.detail)));
        assertTrue(stages.stream().anyMatch(stage -> "cached".equals(stage.name)));
    }

    /** The TV client's request carries a PoToken the stand-in made for its visitor; a refused one is dropped. */
    @Test
    public void tvClientCarriesItsPoToken() {
        String userAgent = DefaultHeaders.APP_USER_AGENT;
        mManager.getMediaItemService().getFormatInfoObserve("kitchBread1").blockingFirst(); // this stand-in's address is known: its token stays
        KeptTokens.INSTANCE.storeTvPoToken(new KeptTokens.TvPoToken("made-elsewhere", "visitor0", "room0", System.currentTimeMillis() + 60_000, userAgent));
        MediaItemService service = mManager.getMediaItemService();

        assertEquals("WEB", service.getFormatInfoObserve("trailAlps01").blockingFirst().getClientInfo().getName());
        assertEquals(ClientAttempts.RESULT_UNPLAYABLE, ClientAttempts.get("trailAlps01").get(0).result);
        assertNull(KeptTokens.INSTANCE.loadTvPoToken(userAgent));

        MediaItemFormatInfo info = service.getFormatInfoObserve("trailShoe02").blockingFirst();
        assertEquals("TVHTML5", info.getClientInfo().getName());
        assertEquals(KeptTokens.INSTANCE.loadTvPoToken(userAgent).getPoToken(), info.getPoToken());
    }

    @Test
    public void membersVideoTriesEveryClientAndGuestRatingRollsBack() {
        MediaItemFormatInfo info = MediaServiceManager.getFormatInfoObserve("codeMembr06").blockingFirst();
        assertTrue(info.isUnplayable());
        List<ClientAttempts.Attempt> attempts = ClientAttempts.get("codeMembr06");
        assertEquals(3, attempts.size());
        assertEquals(ClientAttempts.RESULT_UNPLAYABLE, attempts.get(2).result);
        assertTrue(attempts.get(2).members);

        try {
            mManager.getMediaItemService().setDislikeObserve("gardenSoil2").blockingSubscribe();
            fail("a guest rated");
        } catch (RuntimeException expected) {
            assertNull(ActionsServiceWrapper.getRecentLikeStatus("gardenSoil2"));
        }
    }

    private void signIn(String email) throws Exception {
        YouTubeSignInService service = YouTubeSignInService.instance();
        YouTubeSignInService.DeviceCode code = service.getDeviceCodeObserve().blockingFirst();
        Request approve = new Request.Builder().url(code.getVerificationUrl() + "?user_code=" + code.getUserCode() + "&account=" + email).build();
        try (Response response = OkHttpManager.instance().getClient().newCall(approve).execute()) {
            assertEquals(200, response.code());
        }
        Account account = service.signInObserve(code).blockingFirst();
        assertEquals(email, account.getEmail());
        shadowOf(Looper.getMainLooper()).idle(); // the app hears of the account on its main thread
    }

    private long publishedMs(MediaItem item) {
        return mManager.getMediaItemService().getMetadataObserve(item.getVideoId(), null, 0).blockingFirst().getPublishedDate();
    }

    private static List<String> titles(MediaGroup group) {
        List<String> titles = new ArrayList<>();
        for (MediaItem item : group.getMediaItems()) {
            titles.add(item.getTitle());
        }
        return titles;
    }
}
