package com.dortevo.smartyoutubetv2.common.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dortevo.sharedutils.helpers.Helpers;
import com.dortevo.youtubeapi.service.internal.MediaServiceData;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {
    private static final String CHANNEL_ID = "UC0123456789abcdefghijkl";
    private Context mContext;
    private AppPrefs mPrefs;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mPrefs = AppPrefs.instance(mContext);
    }

    @Test
    public void profileDataBelongsToTheAccount() {
        mPrefs.setProfileName("first@account");
        FilterExclusionData data = FilterExclusionData.instance(mContext);
        data.setExcluded(FilterExclusionData.FILTER_STREAMED, CHANNEL_ID, "Channel", true);

        mPrefs.setProfileName("second@account");
        assertFalse(data.isExcluded(FilterExclusionData.FILTER_STREAMED, CHANNEL_ID, "Channel"));

        mPrefs.setProfileName("first@account");
        assertTrue(data.isExcluded(FilterExclusionData.FILTER_STREAMED, CHANNEL_ID, "Channel"));
    }

    /** A sync writes data strings laid out as SyncedSettings says; the data classes read them at those places. */
    @Test
    public void syncedDataIsReadAtTheRegisteredPlaces() {
        mPrefs.setProfileName("synced@account");
        EndScreenData endScreen = EndScreenData.instance(mContext);
        AtomicInteger changes = new AtomicInteger();
        endScreen.setOnChange(changes::incrementAndGet);
        endScreen.setShowEnabled(false);
        assertEquals("false", mPrefs.getProfileData("EndScreenData"));

        sync("EndScreenData", 0, "true");
        sync("general_data", SyncedSettings.get("general.globalClock").index, "true");
        sync("main_ui_data2", SyncedSettings.get("ui.colorScheme").index, "5");
        sync("search_data", SyncedSettings.get("search.focusOnResults").index, "false");
        sync("video_player_tweaks_data", SyncedSettings.get("tweaks.quickSkipVideosAlt").index, "true");
        sync("video_player_data", SyncedSettings.get("player.tooltips").index, "false");

        assertTrue(endScreen.isShowEnabled());
        assertEquals(2, changes.get());
        assertTrue(GeneralData.instance(mContext).isGlobalClockEnabled());
        assertEquals(5, MainUIData.instance(mContext).getColorScheme().id);
        assertFalse(SearchData.instance(mContext).isFocusOnResultsEnabled());
        assertTrue(PlayerTweaksData.instance(mContext).isQuickSkipVideosAltEnabled());
        assertFalse(PlayerData.instance(mContext).isTooltipsEnabled());
    }

    @Test
    public void blockedChannelsMatchByIdThenName() {
        mPrefs.setProfileName("blocking@account");
        BlockedChannelData data = BlockedChannelData.instance(mContext);
        data.addChannel(null, "Named");
        assertTrue(data.containsChannel(CHANNEL_ID, "Named"));
        assertTrue(data.mayContainChannel(null, "Named"));

        data.setChannelId("Named", CHANNEL_ID);
        assertTrue(data.containsChannel(CHANNEL_ID, null));
        // Once both sides have ids, the ids decide.
        assertFalse(data.containsChannel("UCzzzzzzzzzzzzzzzzzzzzzz", "Named"));

        data.removeChannel(CHANNEL_ID, null);
        assertTrue(data.isEmpty());
        assertFalse(BlockedChannelData.isChannelId("@handle"));
    }

    /** Content hidden in the main settings starts its category filter in mode 2; picking a mode shows it again. */
    @Test
    public void hiddenCategoryIsOneStore() {
        mPrefs.setProfileName("categories@account");
        HideContentData.instance(mContext).setContentHidden(32768, true);
        CategoryFilterData music = CategoryFilterData.all(mContext)[0];
        assertEquals(2, music.getMode());

        music.setMode(1);
        assertFalse(MediaServiceData.instance().isContentHiddenInSettings(32768));
        assertEquals(1, music.getMode());
    }

    private void sync(String key, int index, String value) {
        Object[] parts = new Object[index + 1];
        parts[index] = value;
        mPrefs.setProfileData(key, Helpers.mergeData(parts));
        mPrefs.onProfileDataSynced(Collections.singleton(key));
    }
}
