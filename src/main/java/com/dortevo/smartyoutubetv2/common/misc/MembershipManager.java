/*
 * Reads the channel ids of the selected account's memberships through a replaceable Loader and
 * AccountSource and hands them to MembersData. The reads only happen while the MembersData mode is
 * 2. The entry point is resolve(): it answers true at once when there is nothing to read, and
 * otherwise it joins or starts one cached read per account, kept in mRunningReads, and limits the
 * wait with a timeout. Each read removes its own map entries when it ends. apply() stores a result
 * only if that account is still selected. A failure records the account and the time, so that
 * account is not read again for a minute.
 */
package com.dortevo.smartyoutubetv2.common.misc;

import android.content.Context;

import com.dortevo.mediaserviceinterfaces.data.MediaGroup;
import com.dortevo.mediaserviceinterfaces.data.MediaItem;
import com.dortevo.sharedutils.mylogger.Log;
import com.dortevo.smartyoutubetv2.common.prefs.MembersData;
import com.dortevo.youtubeapi.service.YouTubeServiceManager;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Reads the channels the selected account is a member of and passes them
 * to {@link MembersData}.
 * <p>
 * The list is read once per account. Concurrent callers share the running read,
 * and every caller waits for it at most a bounded time.
 */
public class MembershipManager {
    private static final String TAG = "MembershipManager";
    // How long a single answer may be held back waiting on the read.
    private static final long MAX_HOLD_MS = 5_000;
    // How long to wait after a failed read before the same account is read again.
    private static final long RETRY_PERIOD_MS = 60_000;
    private static MembershipManager sInstance;
    private final Context mContext;
    private Loader mLoader;
    private AccountSource mAccountSource;
    // Accounts whose membership list has already been read.
    private final Set<String> mReadAccounts = ConcurrentHashMap.newKeySet();
    // The in-flight read for each account, so a call that arrives while one is
    // already running joins it rather than starting a second one.
    private final Map<String, Observable<Boolean>> mRunningReads = new ConcurrentHashMap<>();
    // When each in-flight read started, so the hold on each answer is the time
    // that is left, not a fixed wait added on to every call.
    private final Map<String, Long> mReadStartTimes = new ConcurrentHashMap<>();
    // The account whose last read failed, and when.
    private String mFailedAccount;
    private long mFailedTimeMs;
    
    /**
     * Where the membership list comes from.
     * Replaceable via {@link #resetForTesting}.
     */
    interface Loader {
        Observable<List<String>> getChannelIds();
    }

    interface AccountSource {
        String getAccount();
    }

    private MembershipManager(Context context) {
        mContext = context;
        // The method reference calls getContentService() once, here, so every later read uses that
        // same service object.
        mLoader = YouTubeServiceManager.instance().getContentService()::getMembershipChannelIdsObserve;
        // Unlike the loader, this lambda looks up the selected account again on every call.
        mAccountSource = () -> WatchLaterManager.getAccountKey(MediaServiceManager.instance().getSelectedAccount());
    }
    
    public static MembershipManager instance(Context context) {
        if (sInstance == null) {
            // Only the application context is kept, so this long-lived instance holds no
            // shorter-lived context.
            sInstance = new MembershipManager(context.getApplicationContext());
        }
        
        return sInstance;
    }

    private MembersData getData() {
        return MembersData.instance(mContext);
    }

    public boolean isNeededFor(List<MediaGroup> groups) {
        // Because of the short-circuit, MembersData is only asked for its mode when some item
        // carries a members label.
        return hasMembersVideo(groups) && getData().getMode() == MembersData.MODE_MEMBERSHIPS;
    }

    private static boolean hasMembersVideo(List<MediaGroup> groups) {
        for (MediaGroup group : groups) {
            // Null groups and null item lists are skipped, so an empty or all-null input gives
            // false.
            List<MediaItem> items = group != null ? group.getMediaItems() : null;
            if (items == null) {
                continue;
            }
            for (MediaItem item : items) {
                if (item != null && item.getMembersLabel() != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Emits true once the membership list has been read, or once the hold time
     * has run out. Emits true at once when there is nothing to read: no account,
     * the account was already read, the mode doesn't need it, or a recent read
     * for this account failed.
     */
    public Observable<Boolean> resolve() {
        String account = mAccountSource.getAccount();
        long now = System.currentTimeMillis();
        
        // The null check must come first, because the key set of a ConcurrentHashMap throws on
        // contains(null).
        if (account == null || mReadAccounts.contains(account) || getData().getMode() != MembersData.MODE_MEMBERSHIPS) {
            return Observable.just(true);
        }
        
        // Only one failure is remembered, so a failure for another account replaces this one. For
        // example, after a failure at time t, a call at t+30s answers true, and a call at t+61s
        // reads again.
        if (account.equals(mFailedAccount) && now - mFailedTimeMs < RETRY_PERIOD_MS) {
            // A recent read failed, let it rest before trying again.
            return Observable.just(true);
        }

        // read() runs before the start time is looked up, because a new read records its start
        // time inside read().
        Observable<Boolean> read = read(account);
        // The hold on this answer is what is left of MAX_HOLD_MS, counted
        // from when the read began.
        Long startTime = mReadStartTimes.get(account);
        // For example, if the read began 3,000 ms ago, this caller waits at most 2,000 ms. The
        // start time is null only when the read's entries are already gone, and then the full hold
        // applies.
        long holdMs = startTime != null
                ? MAX_HOLD_MS - (System.currentTimeMillis() - startTime)
                : MAX_HOLD_MS;
        // A caller that joins a read already older than MAX_HOLD_MS gets true without waiting.
        if (holdMs <= 0) {
            return Observable.just(true);
        }

        // Every path answers true, so the value only tells the caller when to go on, not whether
        // any memberships were found.
        return read.timeout(holdMs, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread(), Observable.just(true));
    }

    private Observable<Boolean> read(String account) {
        // computeIfAbsent builds the chain at most once per absent key. Nothing is subscribed yet,
        // so the start time marks when the read was created.
        return mRunningReads.computeIfAbsent(account, acc -> {
            mReadStartTimes.put(account, System.currentTimeMillis());
            return mLoader.getChannelIds()
                    .map(channelIds -> {
                        apply(account, channelIds);
                        return true;
                    })
                    .onErrorReturn(e -> {
                        // Remember the failure so the read isn't retried on every call.
                        Log.e(TAG, "Can't read the memberships: %s", e.getMessage());
                        // Turning the error into true means callers, and the timeout, never see an
                        // error.
                        mFailedAccount = account;
                        mFailedTimeMs = System.currentTimeMillis();
                        return true;
                    })
                    .doFinally(() -> {
                        // Removing the entries lets a later call start a fresh read, for example
                        // once the retry period has passed.
                        mRunningReads.remove(account);
                        mReadStartTimes.remove(account);
                    })
                    .cache();
        });
    }

    private void apply(String account, List<String> channelIds) {
        // The account is compared as it is when the result arrives, not as it was at the start.
        if (!account.equals(mAccountSource.getAccount())) {
            // The account has changed since the read started.
            return;
        }
        
        // Mark it read even with an empty list.
        mReadAccounts.add(account);
        
        // The log line is written only when onMembershipsRead returns true.
        if (getData().onMembershipsRead(channelIds)) {
            Log.d(TAG, "A member of %s channels: member videos are shown", channelIds.size());
        }
    }

    /**
     * Test-only: swaps the sources and clears the recorded state.
     */
    void resetForTesting(Loader loader, AccountSource accountSource) {
        mLoader = loader;
        mAccountSource = accountSource;
        // Clearing the maps and the failure record puts the instance back to its state right after
        // construction, with the new sources in place.
        mReadAccounts.clear();
        mRunningReads.clear();
        mReadStartTimes.clear();
        mFailedAccount = null;
        mFailedTimeMs = 0;
    }

    /**
     * Test-only: pretends the last read failed that long ago.
     */
    void setFailedTimeForTesting(long agoMs) {
        // For example, 30_000 keeps resolve() answering true without a read, while 61_000 lets it
        // read again.
        mFailedTimeMs = System.currentTimeMillis() - agoMs;
    }
}
