package com.dortevo.mediaserviceinterfaces;

import com.dortevo.mediaserviceinterfaces.oauth.Account;

import java.util.List;

public interface SignInService {
    boolean isSigned();
    Account getSelectedAccount();
    List<Account> getAccounts();
    /** Null selects no account (guest). */
    void selectAccount(Account account);
    void signOut();
}
