/*
 * Declares the yes/no behavior switches a skin exposes, so calling code can branch on traits
 * rather than on skin ids; CLASSIC is the baseline, with every switch turned off.
 */
package com.dortevo.smartyoutubetv2.common.misc;

/**
 * Skin properties that change app behavior (as opposed to just look).
 * {@link #CLASSIC} returns false for every trait.
 */
public interface SkinTraits {
    /** Whether streams for the focused video are pre-loaded. */
    boolean prefetchesFocusedVideo();

    /**
     * Whether the current section is kept after a channel-browse error.
     */
    boolean keepsSectionOnChannelError();

    /**
     * Whether the skin brings its own search keyboard.
     */
    boolean hasOwnSearchKeyboard();

    /**
     * Whether a list preference shows its selected entry as the summary
     * under its title instead of the static summary text.
     */
    boolean showsListValuesAsSummary();

    /**
     * Whether the card metadata line is rendered as one fixed line.
     */
    boolean hasFixedCardSubtitle();

    /**
     * A shared, stateless fallback. Skins.getTraits returns it when no provider is installed or
     * the provider has no traits for the applied id, so callers never have to check for null.
     */
    SkinTraits CLASSIC = new SkinTraits() {
        @Override
        public boolean prefetchesFocusedVideo() { return false; }

        @Override
        public boolean keepsSectionOnChannelError() { return false; }

        @Override
        public boolean hasOwnSearchKeyboard() { return false; }

        @Override
        public boolean showsListValuesAsSummary() { return false; }

        @Override
        public boolean hasFixedCardSubtitle() { return false; }
    };
}
