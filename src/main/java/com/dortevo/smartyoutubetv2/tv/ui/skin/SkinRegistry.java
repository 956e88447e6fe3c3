/*
 * Holds the skin list, the classic Activity registered for each view interface, and the classic
 * root, and pushes the active skin's mapping into ViewManager. Views and the classic root must be
 * registered before init. init then tracks live Activities, installs this object as the Skins
 * provider and applies the skin picked in MainUIData. Later, applyPickedSkin re-registers every
 * view for a new skin and finishes open Activities of the old one, while replace swaps a single
 * old Activity for its counterpart.
 */
package com.dortevo.smartyoutubetv2.tv.ui.skin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dortevo.sharedutils.mylogger.Log;
import com.dortevo.smartyoutubetv2.common.app.presenters.PlaybackPresenter;
import com.dortevo.smartyoutubetv2.common.app.views.ViewManager;
import com.dortevo.smartyoutubetv2.common.misc.MotherActivity;
import com.dortevo.smartyoutubetv2.common.misc.SkinTraits;
import com.dortevo.smartyoutubetv2.common.misc.Skins;
import com.dortevo.smartyoutubetv2.common.prefs.MainUIData;
import com.dortevo.smartyoutubetv2.tv.ui.dialogs.AppDialogActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class SkinRegistry implements Skins.Provider {
    private static final String TAG = SkinRegistry.class.getSimpleName();
    private static SkinRegistry sInstance;

    private final List<Skin> mSkins = new ArrayList<>();
    /**
     * Insertion ordered, so apply and getReplacement walk views in registration order. A second
     * addView for the same interface replaces its Activity but keeps its position.
     */
    private final Map<Class<?>, Class<? extends Activity>> mClassicActivities = new LinkedHashMap<>();
    private final List<Class<?>> mRootViews = new ArrayList<>();
    private Class<? extends Activity> mClassicRoot;
    /**
     * Null until the first apply, and until then getAppliedSkin reports the first skin in the
     * list.
     */
    private Skin mApplied;

    // Live Activities, registered through an ActivityLifecycleCallbacks. Used to finish
    // leftover Activities of the old skin when the picked skin is applied.
    private final Set<Activity> mActivities = Collections.newSetFromMap(new WeakHashMap<>());

    /* package */ SkinRegistry(List<Skin> skins) {
        mSkins.addAll(skins);
    }

    /**
     * Built on the first call with the classic, hybrid and modern skins in that order, which makes
     * classic the fallback for unknown ids.
     */
    public static SkinRegistry instance() {
        if (sInstance == null) {
            sInstance = new SkinRegistry(Arrays.asList(
                    new ClassicSkin(),
                    new HybridSkin(),
                    new ModernSkin()
            ));
        }

        return sInstance;
    }

    /**
     * Registers the Classic Activity implementing a view interface.
     *
     * @param isRootActivity the view is registered without a parent root Activity
     */
    public void addView(Class<?> viewInterface, Class<? extends Activity> classicActivity, boolean isRootActivity) {
        mClassicActivities.put(viewInterface, classicActivity);

        if (isRootActivity) {
            mRootViews.add(viewInterface);
        }
    }

    public void setClassicRoot(Class<? extends Activity> classicRoot) {
        mClassicRoot = classicRoot;
    }

    /**
     * Starts tracking live Activities and applies the picked skin.
     */
    public void init(Context context) {
        // Tracking starts only when the application context is an Application. Otherwise
        // mActivities stays empty and applyPickedSkin finishes nothing.
        if (context.getApplicationContext() instanceof Application) {
            ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new ActivityTracker());
        }

        Skins.setProvider(this);

        // With no old skin yet, this first apply produces no replacements.
        apply(context, getPickedSkin(context));
    }

    public List<Skin> getSkins() {
        return Collections.unmodifiableList(mSkins);
    }

    /**
     * Example: with the default list, id 5 matches nothing and returns the classic skin.
     */
    public Skin getSkin(int skinId) {
        for (Skin skin : mSkins) {
            if (skin.getId() == skinId) {
                return skin;
            }
        }

        return mSkins.get(0);
    }

    public Skin getPickedSkin(Context context) {
        return getSkin(MainUIData.instance(context).getSkinId());
    }

    public Skin getAppliedSkin() {
        return mApplied != null ? mApplied : mSkins.get(0);
    }

    @Override
    public List<Integer> getSkinIds() {
        List<Integer> skinIds = new ArrayList<>();

        for (Skin skin : mSkins) {
            skinIds.add(skin.getId());
        }

        return skinIds;
    }

    @Override
    public int getSkinNameResId(int skinId) {
        return getSkin(skinId).getNameResId();
    }

    @Override
    public int getAppliedSkinId() {
        return getAppliedSkin().getId();
    }

    @Override
    public SkinTraits getTraits(int skinId) {
        return getSkin(skinId);
    }

    /**
     * Applies the skin picked in the settings, unless a video is open.
     */
    @Override
    public void applyPickedSkin(Context context) {
        Skin pickedSkin = getPickedSkin(context);

        // An identity check works because getSkin always returns the same shared instances.
        if (pickedSkin == getAppliedSkin()) {
            return;
        }

        // Nothing is stored while a playback view exists, so the switch happens only on a later
        // call that finds no video open.
        if (PlaybackPresenter.instance(context).getView() != null) {
            Log.d(TAG, "A video is open. The skin is applied when it's closed.");
            return;
        }

        // The new mapping is in place in the registry and ViewManager before any old Activity is
        // finished.
        Map<Class<? extends Activity>, Class<? extends Activity>> replacements = apply(context, pickedSkin);
        // Iterate over a copy, since the set changes as Activities are destroyed
        List<Activity> activeActivities = new ArrayList<>(mActivities);

        for (Activity activity : activeActivities) {
            // Skips the caller, Activities already finishing, and dialogs. Example: switching from
            // classic to modern finishes an open classic Activity registered for SearchView,
            // because its class is a key of replacements.
            if ((activity == context) || activity.isFinishing() || (activity instanceof AppDialogActivity)) {
                continue;
            }

            if (replacements.containsKey(activity.getClass())) {
                finish(activity);
            }
        }
    }

    /**
     * Returns true when the picked skin resolves to the same root and Activities as the applied one.
     */
    @Override
    public boolean isPickedSkinInPlace(Context context) {
        // Different skins still count as in place when every resolution matches. Example: hybrid
        // and modern resolve identically, so moving between them needs no Activity swap.
        Skin policy = getPickedSkin(context);
        Skin applied = getAppliedSkin();

        if (policy == applied) {
            return true;
        }

        if (policy.resolveRoot(mClassicRoot) != applied.resolveRoot(mClassicRoot)) {
            return false;
        }

        for (Map.Entry<Class<?>, Class<? extends Activity>> entry : mClassicActivities.entrySet()) {
            if (policy.resolve(entry.getKey(), entry.getValue()) != applied.resolve(entry.getKey(), entry.getValue())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Replaces an Activity of the old skin with its counterpart for the applied skin.
     *
     * @return true if the Activity was replaced
     */
    @Override
    public boolean replace(Activity oldActivity) {
        // Null means the class already belongs to the applied skin or appears in no skin's
        // mapping.
        Class<? extends Activity> newActivity = getReplacement(oldActivity.getClass());

        if (newActivity == null) {
            return false;
        }

        Log.d(TAG, "Replacing %s with %s...", oldActivity.getClass().getSimpleName(), newActivity.getSimpleName());

        if (oldActivity instanceof MotherActivity) {
            ((MotherActivity) oldActivity).onReplaced();
        }

        // Only the old extras are copied onto the new intent, not its action or flags.
        Intent starter = new Intent(oldActivity, newActivity);

        Intent oldIntent = oldActivity.getIntent();
        if (oldIntent != null && oldIntent.getExtras() != null) {
            starter.putExtras(oldIntent.getExtras());
        }

        try {
            oldActivity.startActivity(starter);
        } catch (RuntimeException e) {
            // Keep the old Activity open
            Log.e(TAG, "Can't start %s: %s", newActivity.getSimpleName(), e.getMessage());
            return false;
        }

        finish(oldActivity);

        return true;
    }

    private static void finish(Activity oldActivity) {
        Log.d(TAG, "Finishing %s of the old skin...", oldActivity.getClass().getSimpleName());

        if (oldActivity instanceof MotherActivity) {
            ((MotherActivity) oldActivity).finishReplaced();
        } else {
            oldActivity.finish();
        }
    }

    /**
     * For each view, the applied skin's Activity is computed first. If it equals the old class,
     * the search stops with null. Otherwise, any other skin that resolves that view to the old
     * class yields the applied Activity. Example: with modern applied, the classic SearchView
     * Activity maps to ModernSearchActivity.
     */
    Class<? extends Activity> getReplacement(Class<? extends Activity> oldActivity) {
        Skin applied = getAppliedSkin();

        for (Map.Entry<Class<?>, Class<? extends Activity>> entry : mClassicActivities.entrySet()) {
            Class<? extends Activity> appliedActivity = applied.resolve(entry.getKey(), entry.getValue());

            // Already an Activity of the applied skin
            if (appliedActivity == oldActivity) {
                return null;
            }

            for (Skin skin : mSkins) {
                if (skin != applied && skin.resolve(entry.getKey(), entry.getValue()) == oldActivity) {
                    return appliedActivity;
                }
            }
        }

        return null;
    }

    private Map<Class<? extends Activity>, Class<? extends Activity>> apply(Context context, Skin skin) {
        Log.d(TAG, "Applying the %s skin...", skin.getClass().getSimpleName());

        // Read before mApplied changes, so each view's old and new Activities can be compared.
        Skin old = mApplied;
        Class<? extends Activity> root = skin.resolveRoot(mClassicRoot);

        // Maps Activities of the old skin to their counterparts of the applied skin
        Map<Class<? extends Activity>, Class<? extends Activity>> replacements = new HashMap<>();

        ViewManager viewManager = ViewManager.instance(context);
        viewManager.unregisterAll();
        viewManager.setRoot(root);

        for (Map.Entry<Class<?>, Class<? extends Activity>> entry : mClassicActivities.entrySet()) {
            Class<? extends Activity> activity = skin.resolve(entry.getKey(), entry.getValue());
            boolean isRoot = mRootViews.contains(entry.getKey());

            // Root views get a null parent, and every other view gets this skin's root as its
            // parent.
            viewManager.register(entry.getKey(), activity, isRoot ? null : root);

            // Only views whose Activity changes are recorded. Example: going from classic to
            // modern records the classic BrowseView Activity mapped to ModernBrowseActivity, and a
            // view with no modern entry is left out.
            Class<? extends Activity> oldActivity = old != null ? old.resolve(entry.getKey(), entry.getValue()) : null;
            if (oldActivity != null && oldActivity != activity) {
                replacements.put(oldActivity, activity);
            }
        }

        viewManager.replaceActivities(replacements);

        // Set last, so the old skin stays the applied one throughout the registration loop.
        mApplied = skin;

        return replacements;
    }

    /**
     * Keeps mActivities in step with Activity creation and destruction. The set holds weak keys,
     * so an Activity that was never reported as destroyed still drops out once collected.
     */
    private class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            mActivities.add(activity);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            mActivities.remove(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    }
}
