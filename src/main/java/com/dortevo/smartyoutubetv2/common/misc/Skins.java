/*
 * Routes skin queries and actions through one statically installed Provider, and answers with
 * fixed classic defaults when none is set, so logic that depends on skins can run in unit tests
 * without any UI. Every accessor is a single forward to the provider, except getTraits, which
 * chains two lookups: it asks for the applied id first, then for that id's traits.
 */
package com.dortevo.smartyoutubetv2.common.misc;

import android.app.Activity;
import android.content.Context;

import java.util.Collections;
import java.util.List;

/**
 * Skin registry. The registry holds an installed Provider; calls made
 * without one (unit tests) get the classic defaults so logic is testable
 * without UI.
 */
public final class Skins {
    /**
     * The class has only static members and is never instantiated.
     */
    private Skins() {}

    /** The installed registry. null (unit tests) means classic. */
    private static Provider sProvider;

    /**
     * Install the registry.
     */
    public static void setProvider(Provider provider) { sProvider = provider; }

    /**
     * Installed through setProvider; every static method below forwards to it with the arguments
     * unchanged.
     */
    public interface Provider {
        List<Integer> getSkinIds();
        int getSkinNameResId(int id);
        int getAppliedSkinId();
        SkinTraits getTraits(int id);
        void applyPickedSkin(Context context);
        boolean isPickedSkinInPlace(Context context);
        boolean replace(Activity activity);
    }

    /**
     * Selectable ids; a single 0 when no provider is installed.
     */
    public static List<Integer> getSkinIds() {
        // Each accessor copies the field into a local once, so a setProvider call between the null
        // check and the call cannot leave a null to be dereferenced.
        Provider provider = sProvider;
        return provider != null ? provider.getSkinIds()
                : Collections.singletonList(0);
    }

    /**
     * The skin's display-name resource; 0 when no provider is installed.
     */
    public static int getSkinNameResId(int skinId) {
        Provider provider = sProvider;
        return provider != null ? provider.getSkinNameResId(skinId) : 0;
    }

    /**
     * The applied skin's id; 0 when no provider is installed.
     */
    public static int getAppliedSkinId() {
        Provider provider = sProvider;
        return provider != null ? provider.getAppliedSkinId() : 0;
    }

    /**
     * The applied skin's behavior traits. Falls back to the classic
     * traits when the provider has none for the applied id, or when no
     * provider is installed.
     */
    public static SkinTraits getTraits() {
        Provider provider = sProvider;
        // Example: if the applied id is 2 and the provider has no traits registered for 2, it
        // returns null and the next line substitutes CLASSIC.
        SkinTraits traits = provider != null ? provider.getTraits(getAppliedSkinId()) : null;
        return traits != null ? traits : SkinTraits.CLASSIC;
    }

    /**
     * Apply the picked skin.
     */
    public static void applyPickedSkin(Context context) {
        Provider provider = sProvider;
        if (provider != null) {
            provider.applyPickedSkin(context);
        }
    }

    /**
     * Whether the picked skin is in place; always true when no provider
     * is installed.
     */
    public static boolean isPickedSkinInPlace(Context context) {
        Provider provider = sProvider;
        // The check short-circuits, so with no provider the skin counts as in place and nothing is
        // called.
        return provider == null || provider.isPickedSkinInPlace(context);
    }

    /**
     * Replace the skin of the activity. True when swapped; always false
     * when no provider is installed.
     */
    public static boolean replace(Activity activity) {
        Provider provider = sProvider;
        return provider != null && provider.replace(activity);
    }
}
