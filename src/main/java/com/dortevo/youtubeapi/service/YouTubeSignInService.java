package com.dortevo.youtubeapi.service;

import com.dortevo.googlecommon.common.models.auth.AccessToken;
import com.dortevo.googlecommon.common.models.auth.AuthHeader;
import com.dortevo.mediaserviceinterfaces.SignInService;
import com.dortevo.mediaserviceinterfaces.oauth.Account;
import com.dortevo.sharedutils.prefs.GlobalPreferences;
import com.dortevo.sharedutils.rx.RxHelper;
import com.dortevo.youtubeapi.common.helpers.ApiClient;
import com.dortevo.youtubeapi.service.data.YouTubeAccount;
import com.dortevo.youtubeapi.service.internal.KeptTokens;
import com.dortevo.youtubeapi.service.internal.MediaServiceData;
import com.dortevo.youtubeapi.service.internal.MediaServicePrefs;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;

/**
 * Accounts signed in with the device-code flow, kept on the device with their refresh tokens, and
 * the Authorization header of the selected one (kept through {@link KeptTokens} while fresh).
 */
public class YouTubeSignInService implements SignInService {
    private static final String CLIENT_ID = "tv-client";
    private static final String PENDING = "authorization_pending";
    private static YouTubeSignInService sInstance;
    private final Gson mGson = new Gson();
    private List<YouTubeAccount> mAccounts;
    private AuthHeader mAuthHeader;

    /** What the user types at the verification url. */
    public static class DeviceCode {
        public String device_code;
        public String user_code;
        public String verification_url;
        public long expires_in;
        public int interval;

        public String getUserCode() {
            return user_code;
        }

        public String getVerificationUrl() {
            return verification_url;
        }
    }

    public static YouTubeSignInService instance() {
        if (sInstance == null) {
            sInstance = new YouTubeSignInService();
        }

        return sInstance;
    }

    @Override
    public synchronized boolean isSigned() {
        return getSelectedAccount() != null;
    }

    @Override
    public synchronized Account getSelectedAccount() {
        for (YouTubeAccount account : getStoredAccounts()) {
            if (account.isSelected()) {
                return account;
            }
        }
        return null;
    }

    @Override
    public synchronized List<Account> getAccounts() {
        return new ArrayList<>(getStoredAccounts());
    }

    @Override
    public synchronized void selectAccount(Account selected) {
        for (YouTubeAccount account : getStoredAccounts()) {
            account.setSelected(account.equals(selected));
        }
        onAccountsChanged();
    }

    /** Removes the selected account; the next requests are a guest's. */
    @Override
    public synchronized void signOut() {
        Account account = getSelectedAccount();
        getStoredAccounts().remove(account);
        if (mAuthHeader != null) {
            KeptTokens.clearAuthHeader(mAuthHeader.header);
        }
        onAccountsChanged();
    }

    public Observable<DeviceCode> getDeviceCodeObserve() {
        return RxHelper.fromCallable(() -> {
            JsonObject body = new JsonObject();
            body.addProperty("client_id", CLIENT_ID);
            return ApiClient.fromJson(ApiClient.postTo("/o/oauth2/device/code", body, null), DeviceCode.class);
        });
    }

    /**
     * Polls the token endpoint until the code is approved, then reads the account, adds it and
     * selects it. Ends with an error when the code expires or is refused.
     */
    public Observable<Account> signInObserve(DeviceCode code) {
        return Observable.interval(0, Math.max(code.interval, 1), TimeUnit.SECONDS)
                .take(Math.max((code.expires_in + Math.max(code.interval, 1) - 1) / Math.max(code.interval, 1) + 1, 1))
                .map(tick -> requestToken("device_code", code.device_code))
                .filter(token -> !PENDING.equals(token.getError()))
                .take(1)
                .switchIfEmpty(Observable.<AccessToken>error(new IllegalStateException("Device code expired")))
                .map(this::addAccount);
    }

    /**
     * "Bearer token" for the selected account, or null for a guest. An account whose refresh
     * token the service refuses is signed out.
     */
    public synchronized String getAuthorization() {
        YouTubeAccount account = (YouTubeAccount) getSelectedAccount();
        if (account == null) {
            return null;
        }
        if (mAuthHeader == null || !mAuthHeader.isFresh()) {
            mAuthHeader = KeptTokens.loadAuthHeader(account.getRefreshToken());
        }
        if (mAuthHeader == null) {
            AccessToken token = requestToken("refresh_token", account.getRefreshToken());
            if (token.getError() != null) {
                signOut();
                return null;
            }
            mAuthHeader = AuthHeader.from(token, System.currentTimeMillis());
            KeptTokens.storeAuthHeader(account.getRefreshToken(), mAuthHeader);
        }
        return mAuthHeader != null ? mAuthHeader.header : null;
    }

    /** The service refused this header: it is not used again. */
    public synchronized void onUnauthorized(String header) {
        if (mAuthHeader != null && mAuthHeader.header.equals(header)) {
            mAuthHeader = null;
        }
        KeptTokens.clearAuthHeader(header);
    }

    /** The token; a refused device code throws, a refused refresh token comes back with its error. */
    private AccessToken requestToken(String grant, String value) {
        JsonObject body = new JsonObject();
        body.addProperty("client_id", CLIENT_ID);
        body.addProperty("grant_type", grant);
        body.addProperty(grant, value);
        AccessToken token = ApiClient.fromJson(ApiClient.postTo("/o/oauth2/token", body, null), AccessToken.class);
        if (token.getError() != null && !PENDING.equals(token.getError()) && !"refresh_token".equals(grant)) {
            throw new IllegalStateException("Sign-in refused: " + token.getError());
        }
        return token;
    }

    private synchronized Account addAccount(AccessToken token) {
        AuthHeader header = AuthHeader.from(token, System.currentTimeMillis());
        JsonObject info = ApiClient.postTo("/youtubei/v1/account/accounts_list", new JsonObject(), header.header);
        List<YouTubeAccount> accounts = getStoredAccounts();
        YouTubeAccount account = new YouTubeAccount(accounts.size() + 1, getString(info, "name"), getString(info, "email"),
                getString(info, "avatarUrl"), info.has("hasChannel") && info.get("hasChannel").getAsBoolean(), token.getRefreshToken());
        accounts.remove(account);
        accounts.add(account);
        KeptTokens.storeAuthHeader(token.getRefreshToken(), header);
        selectAccount(account);
        return account;
    }

    private static String getString(JsonObject json, String name) {
        return json.has(name) && !json.get(name).isJsonNull() ? json.get(name).getAsString() : null;
    }

    private List<YouTubeAccount> getStoredAccounts() {
        if (mAccounts == null) {
            String json = GlobalPreferences.isInitialized() ? MediaServiceData.instance().getAccounts() : null;
            List<YouTubeAccount> accounts = json != null ? mGson.fromJson(json, new TypeToken<List<YouTubeAccount>>() {}.getType()) : null;
            mAccounts = accounts != null ? accounts : new ArrayList<>();
            Account selected = getSelectedAccount();
            MediaServicePrefs.INSTANCE.setProfileName(selected != null ? selected.getProfileName() : null);
        }
        return mAccounts;
    }

    private void onAccountsChanged() {
        mAuthHeader = null;
        if (GlobalPreferences.isInitialized()) {
            MediaServiceData.instance().setAccounts(mGson.toJson(mAccounts));
        }
        Account selected = getSelectedAccount();
        MediaServicePrefs.INSTANCE.setProfileName(selected != null ? selected.getProfileName() : null);
    }
}
