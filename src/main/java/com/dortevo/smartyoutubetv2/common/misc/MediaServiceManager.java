package com.dortevo.smartyoutubetv2.common.misc;

import com.dortevo.mediaserviceinterfaces.ContentService;
import com.dortevo.mediaserviceinterfaces.MediaItemService;
import com.dortevo.mediaserviceinterfaces.SignInService;
import com.dortevo.mediaserviceinterfaces.data.MediaGroup;
import com.dortevo.mediaserviceinterfaces.data.MediaItemFormatInfo;
import com.dortevo.mediaserviceinterfaces.data.MediaItemMetadata;
import com.dortevo.mediaserviceinterfaces.oauth.Account;
import com.dortevo.sharedutils.prefs.GlobalPreferences;
import com.dortevo.sharedutils.rx.RxHelper;
import com.dortevo.smartyoutubetv2.common.prefs.AppPrefs;
import com.dortevo.smartyoutubetv2.common.utils.Utils;
import com.dortevo.youtubeapi.service.internal.MediaServicePrefs;
import com.dortevo.youtubeapi.service.YouTubeServiceManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * The app's door to the video service: accounts and their listeners, and the loads that screens
 * start with a callback (run on the main thread).
 */
public class MediaServiceManager implements MediaServicePrefs.ProfileChangeListener {
    private static MediaServiceManager sInstance;
    private final List<AccountChangeListener> mAccountListeners = new CopyOnWriteArrayList<>();
    private final SignInService mSignInService;
    private final ContentService mContentService;
    private final MediaItemService mMediaItemService;
    private Account mLastAccount;

    public interface AccountChangeListener {
        void onAccountChanged(Account account);
    }

    public interface OnAccountList {
        void onAccountList(List<Account> accounts);
    }

    public interface OnMediaGroup {
        void onMediaGroup(MediaGroup group);
    }

    public interface OnMediaGroupList {
        void onMediaGroupList(List<MediaGroup> groups);
    }

    public interface OnMetadata {
        void onMetadata(MediaItemMetadata metadata);
    }

    private MediaServiceManager() {
        YouTubeServiceManager service = YouTubeServiceManager.instance();
        mSignInService = service.getSignInService();
        mContentService = service.getContentService();
        mMediaItemService = service.getMediaItemService();
        mLastAccount = mSignInService.getSelectedAccount();
        syncProfile(mLastAccount);
        MediaServicePrefs.INSTANCE.addListener(this);
    }

    public static MediaServiceManager instance() {
        if (sInstance == null) {
            sInstance = new MediaServiceManager();
        }

        return sInstance;
    }

    /**
     * Formats of a video ahead of its playback (a prefetch, a preview, a session refresh), loaded
     * in the background. The service keeps them apart from the played video's, and the player's
     * fetch ({@link MediaItemService#getFormatInfoObserve}) takes them while their stream urls hold.
     */
    public static Observable<MediaItemFormatInfo> getFormatInfoObserve(String videoId) {
        return YouTubeServiceManager.instance().getMediaItemService().prefetchFormatInfoObserve(videoId).subscribeOn(Schedulers.io());
    }

    public void addAccountListener(AccountChangeListener listener) {
        if (!mAccountListeners.contains(listener)) {
            mAccountListeners.add(listener);
        }
    }

    public void removeAccountListener(AccountChangeListener listener) {
        mAccountListeners.remove(listener);
    }

    public Account getSelectedAccount() {
        return mSignInService.getSelectedAccount();
    }

    public List<Account> getAccounts() {
        return mSignInService.getAccounts();
    }

    public boolean isSigned() {
        return mSignInService.isSigned();
    }

    /**
     * Reads the accounts off the main thread and hands them to the callback on it.
     */
    public Disposable loadAccounts(OnAccountList callback) {
        return RxHelper.execute(Observable.fromCallable(mSignInService::getAccounts), callback::onAccountList, this::onError);
    }

    /**
     * Selects an account (null = guest) and tells the listeners when it changed.
     */
    public void selectAccount(Account account) {
        mSignInService.selectAccount(account);
        onAccountChanged();
    }

    public void signOut() {
        mSignInService.signOut();
        onAccountChanged();
    }

    /**
     * The service's profile changed: a sign-in, a sign-out or another account selected. The
     * service may tell it off the main thread (a sign-in completes there), while the app's
     * per-account settings tell their listeners, which touch views, on the thread that switches them.
     */
    @Override
    public void onProfileChanged() {
        Utils.post(this::onAccountChanged);
    }

    /**
     * Called after anything that may change the selected account (selection, sign-in, sign-out).
     * The app's per-account settings follow it.
     */
    public void onAccountChanged() {
        Account account = mSignInService.getSelectedAccount();
        if (account == mLastAccount || (account != null && account.equals(mLastAccount))) {
            return;
        }
        mLastAccount = account;
        syncProfile(account);
        for (AccountChangeListener listener : mAccountListeners) {
            listener.onAccountChanged(account);
        }
    }

    public Disposable loadMetadata(String videoId, String playlistId, int playlistIndex, OnMetadata callback) {
        return RxHelper.execute(mMediaItemService.getMetadataObserve(videoId, playlistId, playlistIndex), callback::onMetadata, this::onError);
    }

    public Disposable loadChannelRows(String channelId, OnMediaGroupList callback) {
        return RxHelper.execute(mContentService.getChannelObserve(channelId), callback::onMediaGroupList, this::onError);
    }

    public Disposable loadNextPage(MediaGroup group, OnMediaGroup callback) {
        return RxHelper.execute(mContentService.continueGroupObserve(group), callback::onMediaGroup, this::onError);
    }

    public ContentService getContentService() {
        return mContentService;
    }

    public MediaItemService getMediaItemService() {
        return mMediaItemService;
    }

    public SignInService getSignInService() {
        return mSignInService;
    }

    private static void syncProfile(Account account) {
        if (GlobalPreferences.isInitialized()) {
            AppPrefs.instance(GlobalPreferences.sInstance.getContext()).setProfileName(account != null ? account.getProfileName() : null);
        }
    }

    private void onError(Throwable error) {
        com.dortevo.sharedutils.mylogger.Log.e("MediaServiceManager", "Load failed: %s", error.getMessage());
    }
}
