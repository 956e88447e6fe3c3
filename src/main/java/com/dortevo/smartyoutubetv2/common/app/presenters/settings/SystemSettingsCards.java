package com.dortevo.smartyoutubetv2.common.app.presenters.settings;

import android.content.Context;

import com.dortevo.smartyoutubetv2.common.R;
import com.dortevo.smartyoutubetv2.common.app.models.data.SettingsItem;
import com.dortevo.smartyoutubetv2.common.app.presenters.SettingsCardsPresenter;
import com.dortevo.smartyoutubetv2.common.app.views.KeywordWordsView;
import com.dortevo.smartyoutubetv2.common.app.views.ViewManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The "System" menu of the settings section: the app's own upkeep screens, as cards.
 */
public class SystemSettingsCards implements SettingsCardsPresenter.Cards {
    @Override
    public List<SettingsItem> getItems(Context context) {
        List<SettingsItem> items = new ArrayList<>();
        items.add(new SettingsItem(context.getString(R.string.settings_updates),
                () -> UpdatesSettingsPresenter.instance(context).show(), R.drawable.settings_about));
        items.add(new SettingsItem(context.getString(R.string.storage_sync),
                () -> StorageSettingsPresenter.instance(context).show(), R.drawable.settings_backup));
        items.add(new SettingsItem(context.getString(R.string.settings_debugging),
                () -> DebuggingSettingsPresenter.instance(context).show(), R.drawable.settings_app));
        items.add(new SettingsItem(context.getString(R.string.export_playlists),
                () -> PlaylistsBackupPresenter.instance(context).exportPlaylists(), R.drawable.settings_backup));
        items.add(new SettingsItem(context.getString(R.string.import_playlists),
                () -> PlaylistsBackupPresenter.instance(context).importPlaylists(), R.drawable.settings_backup));
        items.add(new SettingsItem(context.getString(R.string.subtitle_settings),
                () -> SubtitleSettingsPresenter.instance(context).show(), R.drawable.settings_subtitles));
        items.add(new SettingsItem(context.getString(R.string.aislist_settings),
                () -> AiSListSettingsPresenter.instance(context).show(), R.drawable.settings_block));
        items.add(new SettingsItem(context.getString(R.string.keyword_filter),
                () -> ViewManager.instance(context).startView(KeywordWordsView.class), R.drawable.settings_block));
        return items;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.settings_system);
    }
}
