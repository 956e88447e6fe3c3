/*
 * Switches the account the service uses; null switches to guest (no account).
 */
package com.dortevo.smartyoutubetv2.common.app.presenters.dialogs;

import android.content.Context;

import com.dortevo.mediaserviceinterfaces.oauth.Account;
import com.dortevo.smartyoutubetv2.common.app.presenters.base.BasePresenter;
import com.dortevo.smartyoutubetv2.common.misc.MediaServiceManager;

public class AccountSelectionPresenter extends BasePresenter<Void> {
    private static AccountSelectionPresenter sInstance;

    private AccountSelectionPresenter(Context context) {
        super(context);
    }

    public static AccountSelectionPresenter instance(Context context) {
        if (sInstance == null) {
            sInstance = new AccountSelectionPresenter(context);
        }

        sInstance.setContext(context);

        return sInstance;
    }

    public void selectAccount(Account account) {
        MediaServiceManager.instance().selectAccount(account);
    }
}
