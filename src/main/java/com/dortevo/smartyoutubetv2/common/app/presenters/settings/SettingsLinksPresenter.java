/*
 * A settings card's links: the related settings offered on a long press, as a dialog of buttons.
 */
package com.dortevo.smartyoutubetv2.common.app.presenters.settings;

import android.content.Context;

import com.dortevo.smartyoutubetv2.common.app.models.data.SettingsItem;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.UiOptionItem;
import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.base.BasePresenter;

public class SettingsLinksPresenter extends BasePresenter<Void> {
    private static SettingsLinksPresenter sInstance;

    private SettingsLinksPresenter(Context context) {
        super(context);
    }

    public static SettingsLinksPresenter instance(Context context) {
        if (sInstance == null) {
            sInstance = new SettingsLinksPresenter(context);
        }

        sInstance.setContext(context);

        return sInstance;
    }

    /** @return false when the item has no links (nothing shown) */
    public boolean show(SettingsItem item) {
        if (item.getLinks().isEmpty()) {
            return false;
        }

        AppDialogPresenter dialog = AppDialogPresenter.instance(getContext());
        for (SettingsItem link : item.getLinks()) {
            dialog.appendSingleButton(UiOptionItem.from(link.title, option -> {
                dialog.closeDialog();
                if (link.onClick != null) {
                    link.onClick.run();
                }
            }));
        }
        dialog.showDialog(item.title);

        return true;
    }
}
