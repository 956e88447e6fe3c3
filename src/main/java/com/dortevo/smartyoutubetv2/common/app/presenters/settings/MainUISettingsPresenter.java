/*
 * The interface settings: the skin. Picking one stores it and re-roots the open screens in it.
 */
package com.dortevo.smartyoutubetv2.common.app.presenters.settings;

import android.content.Context;

import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.OptionItem;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.UiOptionItem;
import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.base.BasePresenter;
import com.dortevo.smartyoutubetv2.common.misc.Skins;
import com.dortevo.smartyoutubetv2.common.prefs.MainUIData;
import com.dortevo.smartyoutubetv2.tv.R;

import java.util.ArrayList;
import java.util.List;

public class MainUISettingsPresenter extends BasePresenter<Void> {
    private static MainUISettingsPresenter sInstance;

    private MainUISettingsPresenter(Context context) {
        super(context);
    }

    public static MainUISettingsPresenter instance(Context context) {
        if (sInstance == null) {
            sInstance = new MainUISettingsPresenter(context);
        }

        sInstance.setContext(context);

        return sInstance;
    }

    public void show() {
        Context context = getContext();
        MainUIData data = MainUIData.instance(context);
        AppDialogPresenter dialog = AppDialogPresenter.instance(context);
        List<OptionItem> options = new ArrayList<>();

        for (int skinId : Skins.getSkinIds()) {
            options.add(UiOptionItem.from(context.getString(Skins.getSkinNameResId(skinId)), option -> {
                data.setSkinId(skinId);
                applySkin();
            }, data.getSkinId() == skinId));
        }

        dialog.appendRadioCategory(context.getString(R.string.settings_skin), options);
        dialog.showDialog(context.getString(R.string.settings_interface), this::applySkin);
    }

    /**
     * Applies the picked skin; when its screens differ, the old ones are finished and the new
     * root opens. While a video is open the switch waits, and is tried again when this dialog
     * closes.
     */
    private void applySkin() {
        boolean inPlace = Skins.isPickedSkinInPlace(getContext());
        // No screen is the caller: the one that opened these settings closes with the others
        Skins.applyPickedSkin(getContext().getApplicationContext());

        if (!inPlace && Skins.isPickedSkinInPlace(getContext())) {
            getViewManager().startDefaultView();
        }
    }
}
