/*
 * Keeps a fixed, in-memory register of the settings that can be synced, built once by the static
 * block when the class loads. Each entry is a Field that ties a preference key to a data slot,
 * which is either one position inside that slot's data string or the whole slot, along with a
 * value Type, a section, a label, a Store and optional labelled Options. The static block calls
 * section() first, then add(), whole() or serviceWhole() for each setting, and calls choices()
 * last. These helpers share the mutable section, data-key and account state, so the order of the
 * calls decides what each Field records. Callers read the register through all(), get() and a few
 * data-key helpers.
 */
package com.dortevo.smartyoutubetv2.common.prefs;

import com.dortevo.sharedutils.helpers.Helpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The settings that may be synced: which ones, which data slot and position each lives in and
 * what values it may take.
 */
public final class SyncedSettings {
    /**
     * The schema of this register.
     */
    public static final int SCHEMA = 1;

    // The data slot of the remote control settings
    public static final String REMOTE_CONTROL_DATA = "device_link_data";

    // Some keys of the app's preference items and the positions inside the data slots
    private static final String KEY_FINISH_ON_DISCONNECT = "remote.finishOnDisconnect";
    private static final String KEY_CONNECT_MESSAGES = "remote.connectMessages";
    private static final String KEY_REMOTE_HISTORY_DISABLED = "remote.remoteHistoryDisabled";
    private static final String KEY_GENERAL_HISTORY_ENABLED = "general.historyEnabled";
    private static final String KEY_GENERAL_HISTORY_STATE = "general.historyState";
    /**
     * The position inside the general data slot for the history-enabled flag, passed to add() so
     * that the constant and the register agree.
     */
    private static final int GENERAL_HISTORY_ENABLED_INDEX = 35;
    private static final String KEY_PLAYER_NUMBER_KEY_SEEK = "player.numberKeySeek";
    /**
     * The position that isChildMode() reads from a general data string; no field in the register
     * uses this constant.
     */
    private static final int GENERAL_CHILD_MODE_INDEX = 34;
    private static final String KEY_SEARCH_HISTORY_DISABLED = "search.historyDisabled";
    private static final String KEY_SEARCH_TYPING_CORRECTION_DISABLED = "search.typingCorrectionDisabled";

    // The type of the values
    public enum Type {
        /**
         * The lowercase strings in the constructor calls are kept in the name field, separate from
         * the enum constants themselves.
         */
        BOOL("bool"), INT("int"), LONG("long"), FLOAT("float"), STRING("string"), RAW("raw");

        /**
         * Public final field that holds the lowercase string given to the constructor, for example
         * "bool" for BOOL. It sits alongside the built-in name() method, which returns the
         * constant's own name, "BOOL".
         */
        public final String name;

        Type(String name) {
            this.name = name;
        }
    }

    // Where the value lives: in the app's data store or in the service's store.
    public enum Store {
        /**
         * Within this class, SERVICE is only set through serviceWhole(); every add() and whole()
         * entry gets APP.
         */
        APP, SERVICE
    }

    /**
     * A part of a data string (look at {@link Field#index}) or the whole data string (look at
     * {@link Field#isWhole()}).
     */
    public static final class Field {
        /**
         * The index marker for a Field that stands for a whole data string rather than one
         * position in it; isWhole() tests for exactly this value.
         */
        public static final int WHOLE = -1;
        public final String key;
        public final String dataKey;
        /**
         * The zero-based position within the data string of dataKey, or WHOLE. Positions are
         * unique only within one data key; for example, 31 appears in both the General and Player
         * slots.
         */
        public final int index;
        public final Type type;
        /**
         * Copied from the section that was active when the Field was added, so every Field in one
         * section shares the same value; only the Remote control section sets it to false.
         */
        public final boolean isAccount;
        public final String section;
        public final String label;
        /**
         * Filled by choices() after the Field is built and left empty for settings with no listed
         * choices. The list keeps the order in which the choices were given, not sorted by value.
         */
        public final List<Option> options = new ArrayList<>();
        public final Store store;

        /**
         * Package-private, so within this class Fields come only from add(). The dataKey,
         * isAccount and section arguments come from the static helper state at the moment of the
         * call.
         */
        Field(String key, String dataKey, int index, Type type, boolean isAccount, String section,
                String label, Store store) {
            this.store = store;
            this.key = key;
            this.dataKey = dataKey;
            this.index = index;
            this.type = type;
            this.isAccount = isAccount;
            this.section = section;
            this.label = label;
        }

        /**
         * True only when the index equals WHOLE. Every Field made by whole() or serviceWhole() is
         * whole, and those are always of Type RAW.
         */
        public boolean isWhole() {
            return index == WHOLE;
        }
    }

    /**
     * One of the values a setting may take, with its label.
     */
    public static final class Option {
        /**
         * Stored as a long so that both int and long settings fit; for example, the -1 "Off"
         * choice becomes -1L.
         */
        public final long value;
        public final String label;

        Option(long value, String label) {
            this.value = value;
            this.label = label;
        }
    }

    /**
     * Declared above the static block on purpose. Static initializers run in source order, so
     * these collections must already exist when the block calls add(); if they were moved below
     * it, add() would throw a NullPointerException while the class loads. The list keeps the order
     * of registration, which is the order all() returns.
     */
    private static final List<Field> sFields = new ArrayList<>();
    /**
     * Looks up fields by key and also catches duplicates: add() relies on put() returning the
     * earlier Field to detect a key listed twice.
     */
    private static final Map<String, Field> sByKey = new LinkedHashMap<>();
    /**
     * sSection, sDataKey and sIsAccount are the current section state. section() sets all three,
     * and whole() and serviceWhole() also overwrite sDataKey. Every Field added afterwards copies
     * whatever values they hold at that moment.
     */
    private static String sSection;
    private static String sDataKey;
    private static boolean sIsAccount;

    static {
        // The registry is filled section by section: section() sets the section and the data slot
        // of the fields added after it, choices() adds the values a field may take.

        section("General", "general_data", true);
        // For example, with the General section active, this call registers a Field with dataKey
        // "general_data", index 3, type INT, isAccount true, section "General" and store APP.
        add("general.appExitShortcut", 3, Type.INT, "App exit shortcut");
        add("general.returnToLauncher", 4, Type.BOOL, "Return to the launcher on exit");
        add("general.backgroundPlaybackShortcut", 5, Type.INT, "Background playback shortcut");
        add("general.hideShortsFromSubscriptions", 7, Type.BOOL, "Hide Shorts in Subscriptions");
        add("general.fastForwardRewindAction", 8, Type.INT, "Fast forward / rewind keys");
        add("general.okButtonLongPressDisabled", 12, Type.BOOL, "OK long press disabled");
        add("general.hideUpcoming", 15, Type.BOOL, "Hide upcoming videos");
        add("general.pageUpDownAction", 16, Type.INT, "Page up / down keys");
        add("general.channelUpDownAction", 18, Type.INT, "Channel up / down keys");
        add("general.hideShortsFromHome", 24, Type.BOOL, "Hide Shorts on Home");
        add("general.hideShortsFromHistory", 25, Type.BOOL, "Hide Shorts in History");
        add("general.screensaverDisabled", 26, Type.BOOL, "Screensaver disabled");
        add("general.globalClock", 31, Type.BOOL, "Clock everywhere");
        // Registered under a shared constant instead of a literal, so other code in this class can
        // refer to the same key.
        add(KEY_GENERAL_HISTORY_ENABLED, GENERAL_HISTORY_ENABLED_INDEX, Type.BOOL, "History on (older versions)");
        add("general.screensaverTimeoutMs", 36, Type.INT, "Screensaver timeout (ms)");
        add("general.selectChannelSection", 40, Type.BOOL, "Select the channel section");
        add("general.oldUpdateNotifications", 43, Type.BOOL, "Old update notifications");
        add("general.screensaverDimmingPercents", 44, Type.INT, "Screensaver dimming (%)");
        add("general.nextPreviousAction", 45, Type.INT, "Next / previous keys");
        add("general.remapPlayToOk", 46, Type.BOOL, "Play key as OK");
        add(KEY_GENERAL_HISTORY_STATE, 47, Type.INT, "History");
        add("general.rememberSubscriptionsPosition", 48, Type.BOOL, "Remember the Subscriptions position");
        add("general.remapNumbersToSpeed", 50, Type.BOOL, "Number keys change the speed");
        add("general.dpadUpDownAction", 51, Type.INT, "D-pad up / down in the player");
        add("general.remapDpadLeftToVolume", 54, Type.BOOL, "D-pad left / right change the volume");
        add("general.hideWatchedFromNotifications", 56, Type.BOOL, "Hide watched in Notifications");
        add("general.playerExitShortcut", 58, Type.INT, "Player exit shortcut");
        add("general.fullscreenMode", 60, Type.BOOL, "Full screen mode");
        add("general.rememberPinnedPosition", 62, Type.BOOL, "Remember the pinned sections' position");
        add("general.searchExitShortcut", 68, Type.INT, "Search exit shortcut");
        add("general.remapSToSpeedToggle", 72, Type.BOOL, "S key toggles the speed");
        // STRING and RAW fields are also positions inside the general data string, not whole
        // slots, because they go through add() with a real index.
        add("general.lastPlaylistId", 13, Type.STRING, "Last playlist added to");
        add("general.lastPlaylistTitle", 28, Type.STRING, "Last playlist added to (title)");
        add("general.playlistOrder", 29, Type.RAW, "Sort order of each playlist");
        add("general.streamReminders", 30, Type.RAW, "Stream reminders");
        add("general.rememberedPositions", 63, Type.RAW, "Remembered positions of the sections");

        // From here on, add() calls use "video_player_data" until the next section() call. The
        // whole() calls for this section are kept after all of its add() calls.
        section("Player", "video_player_data", true);
        add("player.okButtonBehavior", 0, Type.INT, "OK button");
        add("player.uiHideTimeoutSec", 1, Type.INT, "Hide the controls after (s)");
        add("player.seekPreviewMode", 3, Type.INT, "Seek preview");
        add("player.seekConfirmPause", 4, Type.BOOL, "Pause while seeking");
        add("player.clock", 5, Type.BOOL, "Clock");
        add("player.remainingTime", 6, Type.BOOL, "Remaining time");
        add("player.backgroundMode", 7, Type.INT, "Background playback");
        add("player.subtitleFormat", 11, Type.RAW, "Subtitles");
        add("player.subtitleStyle", 13, Type.INT, "Subtitle style");
        add("player.allSpeed", 21, Type.BOOL, "Same speed for every video");
        add("player.qualityInfo", 28, Type.BOOL, "Quality info");
        add("player.speedPerVideo", 29, Type.BOOL, "Remember the speed of each video");
        add("player.globalClock", 31, Type.BOOL, "Clock everywhere");
        add("player.globalEndingTime", 33, Type.BOOL, "Ending time everywhere");
        add("player.endingTime", 34, Type.BOOL, "Ending time");
        add("player.seekConfirmPlay", 36, Type.BOOL, "Play after seeking");
        add("player.seekIncrementMs", 37, Type.INT, "Seek step (ms)");
        add("player.subtitleScale", 39, Type.FLOAT, "Subtitle size");
        add("player.tooltips", 41, Type.BOOL, "Tooltips");
        add("player.subtitlePosition", 42, Type.FLOAT, "Subtitle position");
        add(KEY_PLAYER_NUMBER_KEY_SEEK, 43, Type.BOOL, "Number keys seek");
        add("player.liveChat", 46, Type.BOOL, "Live chat");
        add("player.playbackMode", 51, Type.INT, "Playback mode");
        add("player.audioLanguage", 52, Type.STRING, "Audio language");
        add("player.subtitleLanguage", 53, Type.STRING, "Subtitle language");
        add("player.subtitlesOfEachChannel", 54, Type.RAW, "Subtitles of each channel");
        add("player.subtitlesPerChannel", 55, Type.BOOL, "Remember the subtitles of each channel");
        add("player.speedPerChannel", 56, Type.BOOL, "Remember the speed of each channel");
        add("player.pitch", 58, Type.FLOAT, "Pitch");
        add("player.skipShorts", 59, Type.BOOL, "Skip Shorts");
        // whole() replaces the shared data key, so any add() placed after these two calls would
        // land in "CaptionStylesData" instead of the player slot. The next section() call sets the
        // data key back.
        whole("player.subtitleSentences", "SentenceSubtitlesData", "Subtitles one sentence at a time");
        whole("player.captionStyles", "CaptionStylesData", "Caption colors and placement");

        // The section name "Player tweaks" is used twice, with different data keys. Fields are
        // grouped by label, not by slot, so the section string does not identify a slot on its
        // own.
        section("Player tweaks", "video_player_tweaks_data", true);
        add("tweaks.playbackNotificationsDisabled", 11, Type.BOOL, "Playback notifications disabled");
        add("tweaks.playerButtons", 13, Type.INT, "Player buttons");
        add("tweaks.altPresets", 15, Type.BOOL, "Alternative quality presets");
        add("tweaks.rememberPositionOfShorts", 16, Type.BOOL, "Remember the position of Shorts");
        add("tweaks.suggestionsDisabled", 17, Type.BOOL, "Suggestions disabled");
        add("tweaks.chatPlacedLeft", 19, Type.BOOL, "Chat on the left");
        add("tweaks.realChannelIcon", 20, Type.BOOL, "Real channel icon");
        add("tweaks.qualityInfoBitrate", 22, Type.BOOL, "Bitrate in the quality info");
        add("tweaks.speedButtonOldBehavior", 23, Type.BOOL, "Speed button: old behavior");
        add("tweaks.buttonLongClick", 24, Type.BOOL, "Long click on the buttons");
        add("tweaks.longSpeedList", 25, Type.BOOL, "Long speed list");
        add("tweaks.sectionPlaylist", 31, Type.BOOL, "Section as a playlist");
        add("tweaks.screenOffTimeout", 32, Type.BOOL, "Screen off timeout");
        add("tweaks.screenOffTimeoutSec", 33, Type.INT, "Screen off after (s)");
        add("tweaks.likesCounter", 35, Type.BOOL, "Likes counter");
        add("tweaks.chapterNotification", 36, Type.BOOL, "Chapter notification");
        add("tweaks.screenOffDimmingPercents", 37, Type.INT, "Screen off dimming (%)");
        add("tweaks.playerUiOnNext", 39, Type.BOOL, "Controls on the next video");
        add("tweaks.playerAutoVolume", 40, Type.BOOL, "Auto volume");
        add("tweaks.syncRowButtonIndex", 41, Type.BOOL, "Keep the button row position");
        add("tweaks.loopShorts", 44, Type.BOOL, "Loop Shorts");
        add("tweaks.quickSkipShorts", 45, Type.BOOL, "Quick skip of Shorts");
        add("tweaks.rememberPositionOfLive", 46, Type.BOOL, "Remember the position of live videos");
        add("tweaks.extraLongSpeedList", 49, Type.BOOL, "Extra long speed list");
        add("tweaks.quickSkipVideos", 50, Type.BOOL, "Quick skip of videos");
        add("tweaks.commentsPlacedLeft", 52, Type.BOOL, "Comments on the left");
        add("tweaks.dontResizeVideoToFitDialog", 55, Type.BOOL, "Don't resize the video for dialogs");
        add("tweaks.suggestionsHorizontallyScrolled", 56, Type.BOOL, "Suggestions scroll horizontally");
        add("tweaks.quickSkipShortsAlt", 57, Type.BOOL, "Quick skip of Shorts (other keys)");
        add("tweaks.quickSkipVideosAlt", 58, Type.BOOL, "Quick skip of videos (other keys)");
        add("tweaks.queueRespectsPlaybackMode", 60, Type.BOOL, "The queue follows the playback mode");
        add("tweaks.quickSkipChapters", 63, Type.BOOL, "Next chapter with the up button");

        // This section holds a single position, index 0, in its own slot, under the same section
        // name as the previous block.
        section("Player tweaks", "player_buttons2_data", true);
        add("tweaks.playerButtons2", 0, Type.INT, "Player buttons (more)");

        section("Interface", "main_ui_data2", true);
        add("ui.colorScheme", 3, Type.INT, "Color scheme");
        add("ui.cardMultilineTitle", 4, Type.BOOL, "Card titles on several lines");
        add("ui.channelCategorySorting", 5, Type.INT, "Channels sorting");
        add("ui.playlistsStyle", 6, Type.INT, "Playlists style");
        add("ui.cardTitleLines", 7, Type.INT, "Card title lines");
        add("ui.cardTextAutoScroll", 8, Type.BOOL, "Card text scrolls");
        add("ui.uploadsOldLook", 9, Type.BOOL, "Uploads: old look");
        add("ui.uploadsAutoLoad", 10, Type.BOOL, "Uploads load by themselves");
        add("ui.cardTextScrollSpeed", 11, Type.FLOAT, "Card text scroll speed");
        // LONG is used for values that are treated as bit sets or large numbers; they are parsed
        // as long rather than int.
        add("ui.menuItems", 12, Type.LONG, "Context menu items");
        add("ui.topButtons", 13, Type.INT, "Top buttons");
        add("ui.thumbQuality", 15, Type.INT, "Thumbnail quality");
        add("ui.cardMultilineSubtitle", 16, Type.BOOL, "Card subtitles on several lines");
        add("ui.menuItemsOrder", 17, Type.RAW, "Context menu order");
        add("ui.channelsFilter", 18, Type.BOOL, "Channels filter");
        add("ui.channelSearchBar", 19, Type.BOOL, "Channel search bar");
        add("ui.pinnedChannelRows", 20, Type.BOOL, "Pinned channel rows");
        add("ui.cardPreviewType", 21, Type.INT, "Card preview");
        add("ui.unlocalizedTitles", 22, Type.BOOL, "Original titles");
        add("ui.tweaks", 23, Type.LONG, "Interface tweaks");
        add("ui.shortsDate", 24, Type.BOOL, "Date of Shorts");
        add("ui.menuItemsOfEachMenu", 25, Type.RAW, "Items of each menu");
        add("ui.menuOrderVideos", 26, Type.RAW, "Video menu order");
        add("ui.menuOrderSubscriptions", 27, Type.RAW, "Subscriptions menu order");
        add("ui.menuOrderHistory", 28, Type.RAW, "History menu order");
        add("ui.menuOrderPlaylists", 29, Type.RAW, "Playlists menu order");
        add("ui.menuOrderSidebar", 30, Type.RAW, "Sidebar menu order");

        // The positions here skip numbers, for example 1 through 5. Only the listed positions are
        // synced, and the rest of the data string is not covered by the register.
        section("SponsorBlock", "content_block_data", true);
        add("sponsorBlock.enabled", 0, Type.BOOL, "SponsorBlock");
        add("sponsorBlock.actions", 6, Type.RAW, "Segment actions");
        add("sponsorBlock.colorCategories", 7, Type.RAW, "Segments shown on the seek bar");
        add("sponsorBlock.dontSkipSegmentAgain", 8, Type.BOOL, "Don't skip a segment again");
        add("sponsorBlock.excludedChannels", 9, Type.RAW, "Excluded channels");
        add("sponsorBlock.paidContentNotification", 10, Type.BOOL, "Paid content notification");
        add("sponsorBlock.ignoredDurationMs", 11, Type.LONG, "Ignore segments shorter than (ms)");

        section("Search", "search_data", true);
        add("search.instantVoiceSearch", 0, Type.BOOL, "Instant voice search");
        add("search.options", 1, Type.INT, "Search options");
        add("search.focusOnResults", 2, Type.BOOL, "Focus on the results");
        add("search.keyboardAutoShow", 3, Type.BOOL, "Show the keyboard");
        add("search.tempBackgroundMode", 4, Type.BOOL, "Background mode while searching");
        add("search.trendingSearches", 7, Type.BOOL, "Trending searches");
        add(KEY_SEARCH_HISTORY_DISABLED, 8, Type.BOOL, "Search history off");
        add("search.popularSearchesDisabled", 9, Type.BOOL, "Popular searches off");
        add(KEY_SEARCH_TYPING_CORRECTION_DISABLED, 11, Type.BOOL, "Typing correction off");

        section("Sidebar", "sidebar_data", true);
        add("sidebar.pinnedItems", 0, Type.RAW, "Sections and pinned items");
        add("sidebar.bootSection", 1, Type.INT, "Section at start");
        add("sidebar.settingsSection", 2, Type.BOOL, "Settings in the sidebar");

        // The data key given here is null because every entry in this section comes from whole(),
        // which sets its own data key before adding. An add() here would record either null or the
        // previous whole() key.
        section("Content filters", null, true);
        // For example, whole("filters.oldVideos", "OldVideosData", ...) registers a RAW Field with
        // dataKey "OldVideosData", index WHOLE, section "Content filters" and store APP.
        whole("filters.aisList", "AiSListFilterData", "AiSList filter");
        whole("filters.censoredWords", "CensoredWordsData", "Censored words");
        whole("filters.channelGroups", "ChannelGroupFilterData", "Channel group filter");
        whole("filters.deArrow", "DeArrowData", "DeArrow");
        whole("filters.duplicates", "DuplicatesData", "Duplicates");
        whole("filters.musicAutoplay", "MusicAutoplayData", "Music autoplay");
        whole("filters.oldVideos", "OldVideosData", "Old videos");
        whole("filters.openedVideos", "OpenedVideosData", "Opened videos");
        whole("filters.collaborations", "CollaborationsData", "Collaborations");
        whole("filters.shows", "ShowsData", "Shows");
        whole("filters.members", "MembersData", "Members videos");
        whole("filters.streamed", "StreamedData", "Streamed");
        whole("filters.topChannels", "TopChannelsData", "Top channels");
        whole("filters.watchLater", "WatchLaterData", "Watch later");
        whole("filters.exploreTopics", "ExploreTopicsData", "Explore topics");
        whole("filters.musicCategory", "MusicCategoryData", "Music category");
        whole("filters.gamingCategory", "GamingCategoryData", "Gaming category");
        whole("filters.sportsCategory", "SportsCategoryData", "Sports category");
        whole("filters.newsCategory", "NewsCategoryData", "News & Politics category");
        whole("filters.techCategory", "TechCategoryData", "Science & Technology category");
        whole("filters.blockedChannels", "blocked_channel_data", "Blocked channels");
        whole("filters.keywords", "keyword_filter_data", "Keyword filter");
        whole("filters.exclusions", "filter_exclusion_data", "Filter exclusions");
        whole("filters.hideContent", "hide_content_data", "Hidden content");
        whole("ui.homeRows", "home_rows_data", "Home rows");
        whole("ui.locale", "locale_data", "Language and country");

        // This section mixes APP and SERVICE whole slots. The launcher entries use the two data
        // keys that isLauncherData() checks for.
        section("Account content", null, true);
        whole("content.hiddenVideos", "hidden_videos_data", "Hidden videos (local)");
        whole("launcher.playlists", "home_screen_playlists_data", "Playlists on the launcher's home screen");
        whole("launcher.channels", "home_screen_channels_data", "App channels on the launcher's home screen");
        // Same as whole(), except the Field records Store.SERVICE.
        serviceWhole("content.subscriptionGroups", "channel_group_data", "Subscription groups");
        serviceWhole("content.playlistGroups", "playlist_group_data", "Playlist groups");
        serviceWhole("content.searchHistory", "search_tag_data", "Search history");

        // The only section whose Fields have isAccount set to false. Its data key is public, so
        // other code can refer to the same slot.
        section("Remote control", REMOTE_CONTROL_DATA, false);
        add(KEY_FINISH_ON_DISCONNECT, 3, Type.BOOL, "Close on disconnect");
        add(KEY_CONNECT_MESSAGES, 4, Type.BOOL, "Connection messages");
        add(KEY_REMOTE_HISTORY_DISABLED, 5, Type.BOOL, "History off for remote videos");

        // choices() runs after every add(), because it looks fields up by key and throws for a key
        // that is not registered yet. Arguments come in value, label pairs.
        choices("general.appExitShortcut", 0, "Don't exit", 1, "Double back", 2, "Single back");
        choices("general.playerExitShortcut", 1, "Double back", 2, "Single back");
        choices("general.searchExitShortcut", 1, "Double back", 2, "Single back");
        choices("general.backgroundPlaybackShortcut", 0, "By pressing HOME", 1, "By pressing HOME or BACK", 2, "By pressing BACK");
        choices("general.historyState", 0, "Auto (the account's setting)", 1, "On", 2, "Off on this account, here", 3, "Paused on the account");
        // -1 is a valid choice value here and is kept as -1L. The values do not need to be
        // contiguous, and here they are not.
        choices("general.nextPreviousAction", -1, "Off", 6, "Fast forward / rewind", 3, "Speed up / down");
        choices("general.fastForwardRewindAction", -1, "Off", 1, "Next / previous video", 3, "Speed up / down", 5, "Speed on / off");
        choices("general.pageUpDownAction", -1, "Off", 1, "Next / previous video", 2, "Like / dislike", 3, "Speed up / down", 4, "Speed down / up");
        choices("general.dpadUpDownAction", -1, "Off", 0, "Volume up / down", 3, "Speed up / down");
        choices("general.channelUpDownAction", -1, "Off", 0, "Volume up / down", 1, "Next / previous video");
        choices("player.okButtonBehavior", 0, "Only the controls", 1, "Controls and pause", 2, "Only pause", 3, "Speed on / off");
        choices("player.seekPreviewMode", 0, "Off", 1, "Single frame", 2, "Carousel (slow, by keyframes)", 3, "Carousel (fast, not precise)");
        choices("player.backgroundMode", 0, "Off", 1, "Sound only", 2, "Picture in picture", 3, "Play behind");
        // The choices are listed out of numeric order (2 to 6 first, then 0 and 1). The Option
        // list keeps this order, so anything that shows the options in list order puts values 0
        // and 1 last.
        choices("player.playbackMode", 2, "Play videos continuously", 3, "Repeat the video", 4, "Shuffle any playlist", 5, "Play only the playlist's videos", 6, "Playlist or channel in reverse order", 0, "Pause after each video", 1, "Stop after one video");
        // Each value appears at most once in the list, but nothing in choices() checks this; a
        // repeated value would simply add a second Option.
        choices("ui.colorScheme", 8, "Electric Blue", 0, "Teal", 4, "Teal (OLED)", 2, "Red", 1, "Dark Grey", 3, "Dark Grey (OLED)", 5, "Dark Grey (monochrome)", 6, "Dark Blue", 7, "Dark Blue (OLED)");
        choices("ui.channelCategorySorting", 0, "New content", 1, "Alphabetically", 3, "Last viewed", 2, "Default");
        choices("ui.playlistsStyle", 0, "Grid", 1, "Rows");
        choices("ui.cardPreviewType", 0, "Off", 1, "Video without sound", 2, "Video with sound");
        choices("ui.thumbQuality", 0, "Default", 1, "Start of the video", 2, "Middle of the video", 3, "End of the video");
    }

    /**
     * Only updates the shared state; it creates no Field. It must come before the add() calls it
     * should apply to.
     */
    private static void section(String name, String dataKey, boolean isAccount) {
        sSection = name;
        sDataKey = dataKey;
        sIsAccount = isAccount;
    }

    /**
     * Shorthand for an APP-stored field, which covers every add() and whole() call in the static
     * block.
     */
    private static void add(String key, int index, Type type, String label) {
        add(key, index, type, label, Store.APP);
    }

    /**
     * The shared data key, account flag and section are captured at this moment. The Field is put
     * into the map before it is added to the list, so a duplicate key throws before the list
     * grows.
     */
    private static void add(String key, int index, Type type, String label, Store store) {
        Field field = new Field(key, sDataKey, index, type, sIsAccount, sSection, label, store);
        // A repeated key throws while the static block runs. The JVM then wraps this in
        // ExceptionInInitializerError, and the class cannot be used at all.
        if (sByKey.put(key, field) != null) {
            throw new IllegalStateException("Synced setting listed twice: " + key);
        }
        // The list and the map always hold the same Fields; the list keeps registration order for
        // all().
        sFields.add(field);
    }

    /**
     * Takes a flat varargs array of alternating value and label. For example,
     * choices("ui.playlistsStyle", 0, "Grid", 1, "Rows") gets four arguments, loops at i = 0 and i
     * = 2, and appends Option(0L, "Grid") and then Option(1L, "Rows").
     */
    private static void choices(String key, Object... valueLabels) {
        Field field = sByKey.get(key);
        // An unknown key and an odd argument count (a value without a label) both throw with the
        // same message, so the message does not say which of the two happened.
        if (field == null || valueLabels.length % 2 != 0) {
            throw new IllegalStateException("Choices of an unknown setting: " + key);
        }

        // Steps by 2, so valueLabels[i] is always a value and valueLabels[i + 1] is its label. The
        // even-length check above keeps i + 1 within bounds.
        for (int i = 0; i < valueLabels.length; i += 2) {
            // Values are read through Number, so both Integer and Long arguments work. A label
            // that is not a String, or a value that is not a Number, throws ClassCastException.
            field.options.add(new Option(((Number) valueLabels[i]).longValue(), (String) valueLabels[i + 1]));
        }
    }

    /**
     * Sets the shared data key and leaves it set after returning. Any add() that follows in the
     * same section inherits this key until section() is called again.
     */
    private static void whole(String key, String dataKey, String label) {
        sDataKey = dataKey;
        add(key, Field.WHOLE, Type.RAW, label);
    }

    /**
     * Same shared-state side effect as whole(), plus Store.SERVICE.
     */
    private static void serviceWhole(String key, String dataKey, String label) {
        sDataKey = dataKey;
        add(key, Field.WHOLE, Type.RAW, label, Store.SERVICE);
    }

    /**
     * The private constructor means the class can't be instantiated; all of its members are
     * static.
     */
    private SyncedSettings() {
        // Nothing to do - static only.
    }

    /**
     * Every setting that may be synced.
     */
    public static List<Field> all() {
        // Returns a read-only view of the register. Callers get an UnsupportedOperationException
        // if they try to change it, while the Fields themselves, including their options lists,
        // are the shared instances.
        return Collections.unmodifiableList(sFields);
    }

    /**
     * Returns null for a key that was never registered, because it is a plain map lookup.
     */
    public static Field get(String key) {
        return sByKey.get(key);
    }

    /**
     * Whether the general data has the child mode on.
     */
    public static boolean isChildMode(String generalData) {
        // Splits the general data string with Helpers.splitData, the same positional layout that
        // the General section's indexes refer to.
        String[] parts = Helpers.splitData(generalData);
        // Reads the part at GENERAL_CHILD_MODE_INDEX as a boolean, passing false as the last
        // argument to Helpers.parseBoolean.
        return Helpers.parseBoolean(parts, GENERAL_CHILD_MODE_INDEX, false);
    }

    /**
     * Returns the same literal that the General section is registered under; if one changes, the
     * other has to change with it.
     */
    public static String generalDataKey() {
        return "general_data";
    }

    /**
     * Matches exactly the two data keys of the launcher entries in the Account content section.
     * Any other key, including null, returns false, because the equals calls are made on the
     * string literals.
     */
    public static boolean isLauncherData(String dataKey) {
        return "home_screen_playlists_data".equals(dataKey) || "home_screen_channels_data".equals(dataKey);
    }
}
