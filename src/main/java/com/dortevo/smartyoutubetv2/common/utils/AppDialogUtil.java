package com.dortevo.smartyoutubetv2.common.utils;

import android.content.Context;

import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.UiOptionItem;
import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter;

public class AppDialogUtil {
    /**
     * A dialog asking the title's question with OK and Cancel; both close it, OK then runs onConfirm.
     */
    public static void showConfirmationDialog(Context context, String title, Runnable onConfirm) {
        AppDialogPresenter dialog = AppDialogPresenter.instance(context);
        dialog.appendSingleButton(UiOptionItem.from(context.getString(android.R.string.ok), option -> {
            dialog.goBack();
            onConfirm.run();
        }));
        dialog.appendSingleButton(UiOptionItem.from(context.getString(android.R.string.cancel), option -> dialog.goBack()));
        dialog.showDialog(title);
    }
}
