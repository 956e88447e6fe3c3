package com.dortevo.smartyoutubetv2.common.app.presenters.settings;

import android.content.Context;

import com.dortevo.smartyoutubetv2.common.R;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.UiOptionItem;
import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.base.BasePresenter;
import com.dortevo.smartyoutubetv2.common.prefs.AiSListFilterData;

/**
 * How channel reports to AiSList go: whether a reported channel is also blocked here, and whether
 * reports carry the account name.
 */
public class AiSListSettingsPresenter extends BasePresenter<Void> {
    private AiSListSettingsPresenter(Context context) {
        super(context);
    }

    public static AiSListSettingsPresenter instance(Context context) {
        return new AiSListSettingsPresenter(context);
    }

    public void show() {
        AiSListFilterData data = AiSListFilterData.instance(getContext());
        AppDialogPresenter dialog = AppDialogPresenter.instance(getContext());
        dialog.appendSingleSwitch(UiOptionItem.from(getContext().getString(R.string.aislist_block_on_report),
                option -> data.setBlockOnReportEnabled(option.isSelected()), data.isBlockOnReportEnabled()));
        dialog.appendSingleSwitch(UiOptionItem.from(getContext().getString(R.string.aislist_report_as_account),
                option -> data.setReportAs(option.isSelected() ? 1 : 0), data.getReportAs() == 1));
        dialog.showDialog(getContext().getString(R.string.aislist_settings));
    }
}
