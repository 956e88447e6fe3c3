/*
 * Skin with id 1 that swaps modern Activities in for a fixed set of view interfaces and for the
 * classic browse root. Any view missing from its table keeps its classic Activity. The static
 * tables are filled once when the class loads and are shared with subclasses such as the hybrid
 * skin. Three classic screens that keep their own Activity get the modern color scheme once their
 * theme is set.
 */
package com.dortevo.smartyoutubetv2.tv.ui.skin;

import android.app.Activity;

import com.dortevo.smartyoutubetv2.common.app.views.AppDialogView;
import com.dortevo.smartyoutubetv2.common.app.views.BrowseView;
import com.dortevo.smartyoutubetv2.common.app.views.ChannelUploadsView;
import com.dortevo.smartyoutubetv2.common.app.views.ChannelView;
import com.dortevo.smartyoutubetv2.common.app.views.PlaybackView;
import com.dortevo.smartyoutubetv2.common.app.views.SearchView;
import com.dortevo.smartyoutubetv2.common.app.views.SettingsCardsView;
import com.dortevo.smartyoutubetv2.common.app.views.SignInView;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.ui.browse.BrowseActivity;
import com.dortevo.smartyoutubetv2.tv.ui.dialogs.AppDialogActivityOpaque;
import com.dortevo.smartyoutubetv2.tv.ui.keywords.KeywordWordsActivity;
import com.dortevo.smartyoutubetv2.tv.ui.modern.browse.ModernBrowseActivity;
import com.dortevo.smartyoutubetv2.tv.ui.modern.channel.ModernChannelActivity;
import com.dortevo.smartyoutubetv2.tv.ui.modern.channel.ModernChannelUploadsActivity;
import com.dortevo.smartyoutubetv2.tv.ui.modern.common.ModernColorScheme;
import com.dortevo.smartyoutubetv2.tv.ui.modern.dialogs.ModernDialogActivity;
import com.dortevo.smartyoutubetv2.tv.ui.modern.playback.ModernPlaybackActivity;
import com.dortevo.smartyoutubetv2.tv.ui.modern.search.ModernSearchActivity;
import com.dortevo.smartyoutubetv2.tv.ui.modern.settings.ModernSettingsCardsActivity;
import com.dortevo.smartyoutubetv2.tv.ui.modern.signin.ModernSignInActivity;
import com.dortevo.smartyoutubetv2.tv.ui.qrcode.QrCodeActivity;
import com.dortevo.smartyoutubetv2.tv.ui.releasenotes.ReleaseNotesActivity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ModernSkin implements Skin {
    /**
     * Maps a view interface to its modern Activity. resolve falls back to the classic Activity it
     * was given when a view has no entry here.
     */
    static final Map<Class<?>, Class<? extends Activity>> ACTIVITIES = new HashMap<>();
    /**
     * Maps a classic root to its modern root. Only the browse root is mapped.
     */
    static final Map<Class<? extends Activity>, Class<? extends Activity>> ROOTS = new HashMap<>();

    // Classic screens that get the modern color scheme applied
    static final Set<Class<? extends Activity>> CLASSIC_SCREENS = new HashSet<>();

    static {
        // View <-> Activity
        ACTIVITIES.put(BrowseView.class, ModernBrowseActivity.class);
        ACTIVITIES.put(ChannelUploadsView.class, ModernChannelUploadsActivity.class);
        ACTIVITIES.put(AppDialogView.class, ModernDialogActivity.class);
        ACTIVITIES.put(SignInView.class, ModernSignInActivity.class);
        ACTIVITIES.put(PlaybackView.class, ModernPlaybackActivity.class);
        ACTIVITIES.put(SearchView.class, ModernSearchActivity.class);
        ACTIVITIES.put(ChannelView.class, ModernChannelActivity.class);
        ACTIVITIES.put(SettingsCardsView.class, ModernSettingsCardsActivity.class);

        // Activity <-> Activity
        ROOTS.put(BrowseActivity.class, ModernBrowseActivity.class);

        CLASSIC_SCREENS.add(QrCodeActivity.class);
        CLASSIC_SCREENS.add(ReleaseNotesActivity.class);
        CLASSIC_SCREENS.add(KeywordWordsActivity.class);
    }

    @Override
    public int getId() {
        return 1;
    }

    @Override
    public int getNameResId() {
        return R.string.skin_modern;
    }

    @Override
    public Class<? extends Activity> resolve(Class<?> viewInterface, Class<? extends Activity> classicActivity) {
        // Checked before the table lookup, so the opaque classic dialog stays classic even when
        // its view interface has a modern entry, as AppDialogView does.
        if (classicActivity == AppDialogActivityOpaque.class) {
            return classicActivity;
        }

        // Example: resolve(SearchView.class, X) returns ModernSearchActivity, while a view
        // interface missing from the table returns X.
        Class<? extends Activity> modernActivity = ACTIVITIES.get(viewInterface);

        return modernActivity != null ? modernActivity : classicActivity;
    }

    @Override
    public Class<? extends Activity> resolveRoot(Class<? extends Activity> classicRoot) {
        // Any classic root other than BrowseActivity, null included, comes back unchanged.
        Class<? extends Activity> modernRoot = ROOTS.get(classicRoot);

        return modernRoot != null ? modernRoot : classicRoot;
    }

    @Override
    public void onThemeApplied(Activity activity) {
        // Matched on the exact runtime class, so a subclass of a listed screen is not restyled.
        if (CLASSIC_SCREENS.contains(activity.getClass())) {
            ModernColorScheme.applyToClassicScreen(activity);
        }
    }

    /**
     * Fixed card subtitles, list values shown as summaries and keeping the section on a channel
     * error are on for this skin. Its own search keyboard and prefetching the focused video are
     * off.
     */
    @Override
    public boolean hasFixedCardSubtitle() {
        return true;
    }

    @Override
    public boolean hasOwnSearchKeyboard() {
        return false;
    }

    @Override
    public boolean prefetchesFocusedVideo() {
        return false;
    }

    @Override
    public boolean showsListValuesAsSummary() {
        return true;
    }

    @Override
    public boolean keepsSectionOnChannelError() {
        return true;
    }
}
