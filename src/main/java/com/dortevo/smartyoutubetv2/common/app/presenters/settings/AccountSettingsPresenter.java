/*
 * The accounts dialog: pick an account or guest, add an account, sign out of the current one.
 */
package com.dortevo.smartyoutubetv2.common.app.presenters.settings;

import android.content.Context;

import com.dortevo.mediaserviceinterfaces.oauth.Account;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.OptionItem;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.UiOptionItem;
import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.YTSignInPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.base.BasePresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.dialogs.AccountSelectionPresenter;
import com.dortevo.smartyoutubetv2.common.misc.MediaServiceManager;
import com.dortevo.smartyoutubetv2.common.R;

import java.util.ArrayList;
import java.util.List;

public class AccountSettingsPresenter extends BasePresenter<Void> {
    private static AccountSettingsPresenter sInstance;

    private AccountSettingsPresenter(Context context) {
        super(context);
    }

    public static AccountSettingsPresenter instance(Context context) {
        if (sInstance == null) {
            sInstance = new AccountSettingsPresenter(context);
        }

        sInstance.setContext(context);

        return sInstance;
    }

    public void show() {
        MediaServiceManager.instance().loadAccounts(this::show);
    }

    private void show(List<Account> accounts) {
        Context context = getContext();
        AppDialogPresenter dialog = AppDialogPresenter.instance(context);
        Account selected = MediaServiceManager.instance().getSelectedAccount();

        List<OptionItem> options = new ArrayList<>();
        options.add(UiOptionItem.from(context.getString(R.string.modern_guest),
                option -> AccountSelectionPresenter.instance(getContext()).selectAccount(null), selected == null));
        for (Account account : accounts) {
            options.add(UiOptionItem.from(account.getName() != null ? account.getName() : account.getEmail(), account.getEmail(),
                    option -> AccountSelectionPresenter.instance(getContext()).selectAccount(account), account.equals(selected)));
        }
        dialog.appendRadioCategory(context.getString(R.string.settings_accounts), options);

        dialog.appendSingleButton(UiOptionItem.from(context.getString(R.string.dialog_add_account), option -> {
            dialog.closeDialog();
            YTSignInPresenter.instance(getContext()).start();
        }));

        if (selected != null) {
            dialog.appendSingleButton(UiOptionItem.from(context.getString(R.string.sign_out), option -> {
                MediaServiceManager.instance().signOut();
                dialog.closeDialog();
            }));
        }

        dialog.showDialog(context.getString(R.string.settings_accounts));
    }
}
