package com.dortevo.smartyoutubetv2.common.app.views;

import com.dortevo.smartyoutubetv2.common.app.models.data.SettingsItem;

import java.util.List;

public interface SettingsCardsView {
    /**
     * cardsTitle is the title of the shown menu alone; title may join it to its parent's.
     */
    void update(String title, String cardsTitle, List<SettingsItem> items, int selectedPosition);
    int getSelectedPosition();
    void finish();
}
