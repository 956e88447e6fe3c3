/*
 * Builds the storage sync settings dialog from the current StorageConfig and StorageSync status,
 * and rebuilds it as a replacement submenu whenever a click or a status change alters what it
 * would show. show records the state and detail it displayed and registers a listener. The
 * listener is removed when the dialog is dismissed, or when a change arrives after another dialog
 * has taken its place. Server search, server selection and authorization requests run off the UI
 * thread through one static Disposable, so only one such action runs at a time across all
 * instances, and each success rebuilds the dialog.
 */
package com.dortevo.smartyoutubetv2.common.app.presenters.settings;

import android.content.Context;

import com.dortevo.mediaserviceinterfaces.oauth.Account;
import com.dortevo.sharedutils.helpers.MessageHelpers;
import com.dortevo.sharedutils.rx.OnResult;
import com.dortevo.sharedutils.rx.RxHelper;
import com.dortevo.smartyoutubetv2.common.R;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.OptionItem;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.UiOptionItem;
import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.base.BasePresenter;
import com.dortevo.smartyoutubetv2.common.misc.MediaServiceManager;
import com.dortevo.smartyoutubetv2.common.prefs.GeneralData;
import com.dortevo.smartyoutubetv2.common.storage.AccountKeys;
import com.dortevo.smartyoutubetv2.common.storage.StorageConfig;
import com.dortevo.smartyoutubetv2.common.storage.StorageSettings;
import com.dortevo.smartyoutubetv2.common.storage.StorageSync;
import com.dortevo.smartyoutubetv2.common.utils.AppDialogUtil;
import com.dortevo.smartyoutubetv2.common.utils.SimpleEditDialog;

import io.reactivex.disposables.Disposable;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Settings dialog of the storage sync: server, authorization and synced accounts.
 */
public class StorageSettingsPresenter extends BasePresenter<Void> {
    /**
     * Set on both the settings dialog and the server list; onStatusChanged compares the shown
     * dialog's id with it to decide whether that dialog belongs to this presenter and may be
     * rebuilt.
     */
    private static final int STORAGE_ID = 152;
    /**
     * Static, so it is shared by every instance returned from instance(); showServers, pickServer
     * and runAsync return early while it still runs, so a second click during a search or request
     * is dropped, not queued.
     */
    private static Disposable sAction;
    private final StorageSync mSync;
    /**
     * One listener object is kept so that the reference later passed to removeListener is the same
     * one passed to addListener.
     */
    private final StorageSync.Listener mListener = this::onStatusChanged;
    /**
     * Snapshot of the status the dialog was last built from, written only by show; onStatusChanged
     * compares each new status with it to decide on a rebuild.
     */
    private StorageSync.State mShownState;
    private String mShownDetail;

    private StorageSettingsPresenter(Context context) {
        super(context);
        mSync = StorageSync.instance(context);
    }

    /**
     * Each call makes a new presenter, so the shown-status snapshot belongs to one instance while
     * sAction is shared by all.
     */
    public static StorageSettingsPresenter instance(Context context) {
        return new StorageSettingsPresenter(context);
    }

    public void show() {
        show(false);
    }

    /**
     * inSubmenu is false on the first opening and true for every rebuild, which replaces the open
     * dialog and adds the system settings title prefix.
     */
    private void show(boolean inSubmenu) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        StorageConfig config = mSync.getConfig();
        StorageSync.Status status = mSync.getStatus();
        // Recorded before the rows are built so that any status change after this point is
        // measured against what the user is shown.
        mShownState = status.state;
        mShownDetail = status.detail;

        AppDialogPresenter appDialogPresenter = AppDialogPresenter.instance(context);

        appDialogPresenter.appendSingleSwitch(
                UiOptionItem.from(
                        context.getString(R.string.storage_sync),
                        config.isEnabled() ? statusText(context, status) : context.getString(R.string.storage_sync_desc),
                        option -> {
                            // Persists the switch and rebuilds at once, because every other row is
                            // appended only while sync is enabled.
                            StorageSettings.setEnabled(context, option.isSelected());
                            show(true);
                        },
                        config.isEnabled()
                )
        );

        if (config.isEnabled()) {
            String serverInfo = config.getServerUrl() == null
                    ? context.getString(R.string.storage_server_none)
                    : (config.getServerName() != null ? config.getServerName() + "\n" : "") + config.getServerUrl();

            appDialogPresenter.appendSingleButton(
                    UiOptionItem.from(
                            context.getString(R.string.storage_server),
                            serverInfo,
                            option -> showServers()
                    )
            );

            // Authorization rows need a server, so they are left out until a server URL is set.
            if (config.getServerUrl() != null) {
                appendAuthorization(context, appDialogPresenter, config);
            }

            appDialogPresenter.appendCheckedCategory(context.getString(R.string.storage_accounts), accountItems(context, config));

            appDialogPresenter.appendSingleSwitch(
                    UiOptionItem.from(
                            context.getString(R.string.storage_sync_global),
                            context.getString(R.string.storage_sync_global_desc),
                            option -> {
                                StorageSettings.setGlobalSynced(context, option.isSelected());
                                show(true);
                            },
                            config.isGlobalSynced()
                    )
            );

            // Sync now is offered only once authorized; its subtitle is the last sync time, or the
            // full status text while offline.
            if (config.isAuthorized()) {
                appDialogPresenter.appendSingleButton(
                        UiOptionItem.from(
                                context.getString(R.string.storage_sync_now),
                                lastSync(context, status),
                                option -> mSync.wake()
                        )
                );
            }
        }

        // Added on every build, rebuilds included; it comes off through the dismiss callback given
        // to showDialog, or in onStatusChanged when the dialog is no longer this one.
        mSync.addListener(mListener);

        appDialogPresenter.enableExpandable(false);
        // Replace mode is turned on only for rebuilds, where inSubmenu is true.
        appDialogPresenter.enableReplace(inSubmenu);
        appDialogPresenter.setId(STORAGE_ID);

        if (inSubmenu) {
            appDialogPresenter.setTitlePrefix(context.getString(R.string.settings_system));
            appDialogPresenter.enableNestedTitles(true);
        }

        appDialogPresenter.showDialog(context.getString(R.string.storage_sync), () -> mSync.removeListener(mListener));

        // Prefix and nested titles are reset right after showDialog so they apply to this dialog
        // only and don't carry into the next dialog built through the shared AppDialogPresenter.
        if (inSubmenu) {
            appDialogPresenter.setTitlePrefix(null);
            appDialogPresenter.enableNestedTitles(false);
        }
    }

    /**
     * Appends exactly one row by state, checked in this order: authorized gives the group row that
     * can forget the server, a pending pairing code gives the code row that cancels, otherwise an
     * authorize button.
     */
    private void appendAuthorization(Context context, AppDialogPresenter appDialogPresenter, StorageConfig config) {
        if (config.isAuthorized()) {
            // Forgetting asks for confirmation first, then runs forgetServer through runAsync,
            // which rebuilds the dialog on success or shows the error text on failure.
            appDialogPresenter.appendSingleButton(
                    UiOptionItem.from(
                            context.getString(R.string.storage_group, config.getGroupName()),
                            context.getString(R.string.storage_forget_desc) + "\n" + context.getString(R.string.storage_forget),
                            option -> AppDialogUtil.showConfirmationDialog(
                                    context,
                                    context.getString(R.string.storage_forget),
                                    () -> runAsync(() -> StorageSettings.forgetServer(context))
                            )
                    )
            );

            return;
        }

        // Pairing in progress: shows the code, clicking it cancels the authorization.
        if (config.getPairingCode() != null) {
            appDialogPresenter.appendSingleButton(
                    UiOptionItem.from(
                            context.getString(R.string.storage_code, config.getPairingCode()),
                            context.getString(R.string.storage_code_desc),
                            option -> {
                                // Cancelling runs on the calling thread, then the dialog is
                                // rebuilt and falls through to the authorize button once the code
                                // is gone.
                                StorageSettings.cancelAuthorization(context);
                                show(true);
                            }
                    )
            );

            return;
        }

        // requestAuthorization runs in the background; after it succeeds runAsync rebuilds, and
        // the code row appears if the config then holds a pairing code.
        appDialogPresenter.appendSingleButton(
                UiOptionItem.from(
                        context.getString(R.string.storage_authorize),
                        context.getString(R.string.storage_authorize_desc),
                        option -> runAsync(() -> StorageSettings.requestAuthorization(context))
                )
        );
    }

    /**
     * Order is fixed: the all-accounts toggle, one row per real account from the media service,
     * then the signed-out row, which is added even when the account list is null.
     */
    private List<OptionItem> accountItems(Context context, StorageConfig config) {
        List<OptionItem> items = new ArrayList<>();
        GeneralData generalData = GeneralData.instance(context);

        items.add(UiOptionItem.from(
                context.getString(R.string.storage_all_accounts),
                option -> {
                    // Rebuilds so that the status text, which reads isAllAccounts when deciding
                    // whether anything is synced, reflects the change.
                    StorageSettings.setAllAccounts(context, option.isSelected());
                    show(true);
                },
                config.isAllAccounts()
        ));

        List<Account> accounts = MediaServiceManager.instance().getAccounts();

        if (accounts != null) {
            Account activeAccount = MediaServiceManager.instance().getSelectedAccount();

            for (Account account : accounts) {
                // Skips entries that aren't real accounts; signed-out data has its own switch below.
                if (!AccountKeys.isAccount(account)) {
                    continue;
                }

                // Sync choices are stored under this key, and the title falls back to the key when
                // the account has no name.
                String accountKey = AccountKeys.of(account);
                String title = account.getName() != null ? account.getName() : accountKey;
                // The child mode note appears only on the currently selected account, and only
                // while child mode is enabled.
                String description = account.equals(activeAccount) && generalData.isChildModeEnabled()
                        ? context.getString(R.string.storage_child_mode) : null;
                items.add(UiOptionItem.from(
                        title,
                        description,
                        option -> StorageSettings.setAccountSynced(context, accountKey, option.isSelected()),
                        config.isAccountSynced(accountKey)
                ));
            }
        }

        items.add(UiOptionItem.from(
                context.getString(R.string.storage_signed_out),
                option -> StorageSettings.setAccountSynced(context, AccountKeys.SIGNED_OUT, option.isSelected()),
                config.isAccountSynced(AccountKeys.SIGNED_OUT)
        ));

        return items;
    }

    /**
     * Maps each state to one line of text; for NOT_AUTHORIZED the details "revoked", "denied" and
     * "expired" pick their own messages and any other detail gives the generic one, while states
     * without a case show the connecting text.
     */
    private static String statusText(Context context, StorageSync.Status status) {
        StorageConfig config = StorageSync.instance(context).getConfig();

        switch (status.state) {
            case NO_SERVER:
                return context.getString(R.string.storage_status_no_server);
            case NOT_AUTHORIZED:
                if ("revoked".equals(status.detail)) {
                    return context.getString(R.string.storage_status_revoked);
                }
                if ("denied".equals(status.detail)) {
                    return context.getString(R.string.storage_status_denied);
                }
                if ("expired".equals(status.detail)) {
                    return context.getString(R.string.storage_status_expired);
                }
                return context.getString(R.string.storage_status_not_authorized);
            case PAIRING:
                return context.getString(R.string.storage_status_pairing);
            case SYNCED:
                // Example: SYNCED with no accounts stored, all-accounts off and global sync off
                // shows the no-accounts text instead of the group name and time, since nothing is
                // chosen for sync.
                if (config.getAccounts().isEmpty() && !config.isAllAccounts() && !config.isGlobalSynced()) {
                    return context.getString(R.string.storage_accounts_none);
                }
                return context.getString(R.string.storage_status_synced, config.getGroupName(), time(status.lastSyncAt));
            case OFFLINE:
                // A null detail is passed as an empty string, because string formatting would
                // otherwise print "null".
                return context.getString(R.string.storage_status_offline, status.detail != null ? status.detail : "");
            default:
                return context.getString(R.string.storage_status_connecting);
        }
    }

    private static String lastSync(Context context, StorageSync.Status status) {
        // While offline the button shows why instead of a time.
        if (status.state == StorageSync.State.OFFLINE) {
            return statusText(context, status);
        }

        return time(status.lastSyncAt);
    }

    private static String time(long epochMillis) {
        // Zero means no sync has happened; a dash is shown instead of formatting the 1970 epoch
        // start.
        if (epochMillis == 0) {
            return "—";
        }

        // Short time only, no date, in the default locale.
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(epochMillis));
    }

    /**
     * Called by StorageSync for each status change; mShownState still holds what the dialog last
     * showed, since only show updates it.
     */
    private void onStatusChanged(StorageSync.Status status) {
        Context context = getContext();

        if (context == null) {
            return;
        }

        // Leaving the pairing state while authorized means the server authorized the device.
        if (mShownState == StorageSync.State.PAIRING && status.state != StorageSync.State.PAIRING
                && mSync.getConfig().isAuthorized()) {
            MessageHelpers.showMessage(context,
                    context.getString(R.string.storage_authorized, mSync.getConfig().getGroupName()));
        }

        AppDialogPresenter appDialogPresenter = AppDialogPresenter.instance(context);

        // Rebuilds only when state or detail differs from the snapshot, and show(true) then takes
        // a new snapshot. If the dialog was closed or another id is shown, the listener is
        // detached instead, so later changes are ignored until show runs again.
        if (status.state != mShownState || !equalsDetail(status.detail)) {
            if (appDialogPresenter.isDialogShown() && appDialogPresenter.getId() == STORAGE_ID) {
                show(true);
            } else {
                mSync.removeListener(mListener);
            }
        }
    }

    /**
     * Example: shown OFFLINE with one detail, new status OFFLINE with another detail returns true,
     * so no rebuild happens and the older detail stays on screen until the state itself changes.
     */
    private boolean equalsDetail(String detail) {
        // While offline, detail changes don't refresh the dialog; only state changes do.
        if (mShownState == StorageSync.State.OFFLINE) {
            return true;
        }

        // Null-safe equality: two null details count as equal.
        return detail == null ? mShownDetail == null : detail.equals(mShownDetail);
    }

    /**
     * Shows a searching message and runs findServers off the UI thread; an error is passed on as
     * an empty list, so a failed search looks the same as finding no servers.
     */
    private void showServers() {
        Context context = getContext();

        if (context == null) {
            return;
        }

        if (RxHelper.isAnyActionRunning(sAction)) {
            return;
        }

        MessageHelpers.showMessage(context, R.string.storage_server_searching);

        sAction = RxHelper.execute(
                RxHelper.fromCallable(() -> StorageSettings.findServers(context)),
                (OnResult<List<StorageSettings.Server>>) this::showServers,
                error -> showServers(new ArrayList<>())
        );
    }

    /**
     * Builds the server list with the currently configured URL preselected in the radio category.
     */
    private void showServers(List<StorageSettings.Server> servers) {
        Context context = getContext();

        if (context == null) {
            return;
        }

        AppDialogPresenter appDialogPresenter = AppDialogPresenter.instance(context);
        String selected = mSync.getConfig().getServerUrl();
        List<OptionItem> items = new ArrayList<>();

        for (StorageSettings.Server server : servers) {
            items.add(UiOptionItem.from(
                    server.name + "\n" + server.url,
                    option -> pickServer(server.url),
                    server.url.equals(selected)
            ));
        }

        // With nothing found, the list becomes a single row that searches again.
        if (items.isEmpty()) {
            appDialogPresenter.appendSingleButton(
                    UiOptionItem.from(
                            context.getString(R.string.storage_server_none_found),
                            option -> {
                                // Steps back out of this list before searching again, so the new
                                // result dialog does not open on top of it.
                                appDialogPresenter.goBack();
                                showServers();
                            }
                    )
            );
        } else {
            appDialogPresenter.appendRadioCategory(context.getString(R.string.storage_server), items);
        }

        appDialogPresenter.appendSingleButton(
                UiOptionItem.from(
                        context.getString(R.string.storage_server_enter),
                        context.getString(R.string.storage_server_enter_desc),
                        option -> enterServer()
                )
        );
        appDialogPresenter.appendSingleButton(
                UiOptionItem.from(
                        context.getString(R.string.storage_server_search_again),
                        option -> {
                            appDialogPresenter.goBack();
                            showServers();
                        }
                )
        );
        // Sharing STORAGE_ID means a status change while this list is open also passes the id
        // check in onStatusChanged and triggers show(true).
        appDialogPresenter.setId(STORAGE_ID);
        appDialogPresenter.showDialog(context.getString(R.string.storage_server));
    }

    private void enterServer() {
        Context context = getContext();

        if (context == null) {
            return;
        }

        // The current dialog is closed before the URL editor opens.
        AppDialogPresenter.instance(context).closeDialog();

        String current = mSync.getConfig().getServerUrl();

        SimpleEditDialog.showUrl(
                context,
                context.getString(R.string.storage_server_enter),
                context.getString(R.string.storage_server_enter_desc),
                current != null ? current : "",
                url -> {
                    // pickServer checks the URL in the background; a rejected URL only produces an
                    // error message.
                    pickServer(url);
                    return true;
                }
        );
    }

    /**
     * setServer runs off the UI thread; its returned name is not used here. On success the server
     * list is stepped back out of if shown and the settings are rebuilt; on failure a long message
     * carries the error text.
     */
    private void pickServer(String url) {
        Context context = getContext();

        if (context == null) {
            return;
        }

        // Ignored while another action, such as a server search, is still running.
        if (RxHelper.isAnyActionRunning(sAction)) {
            return;
        }

        sAction = RxHelper.execute(
                RxHelper.fromCallable(() -> StorageSettings.setServer(context, url)),
                (OnResult<String>) name -> {
                    AppDialogPresenter appDialogPresenter = AppDialogPresenter.instance(context);

                    // Closes the server list and returns to the (refreshed) settings.
                    if (appDialogPresenter.isDialogShown()) {
                        appDialogPresenter.goBack();
                    }

                    show(true);
                },
                error -> MessageHelpers.showLongMessage(context,
                        context.getString(R.string.storage_server_invalid, message(error)))
        );
    }

    /**
     * Wraps a void action in a callable that returns true so it fits RxHelper.fromCallable;
     * success rebuilds the dialog, failure shows the error text.
     */
    private void runAsync(StorageSettings.Action action) {
        Context context = getContext();

        if (context == null) {
            return;
        }

        if (RxHelper.isAnyActionRunning(sAction)) {
            return;
        }

        sAction = RxHelper.execute(
                RxHelper.fromCallable(() -> {
                    action.run();
                    return true;
                }),
                (OnResult<Boolean>) done -> show(true),
                error -> MessageHelpers.showLongMessage(context, message(error))
        );
    }

    /**
     * Falls back to the exception's simple class name, so a NullPointerException without a message
     * shows "NullPointerException".
     */
    private static String message(Throwable error) {
        return error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName();
    }
}
