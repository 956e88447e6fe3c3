/*
 * Keeps a stack of settings card menus and renders the topmost one, sorted by title, into a
 * SettingsCardsView. show pushes a menu, either refreshing an open view or resetting state and
 * starting the view, while goBack pops one and restores the parent's selection. Selections are
 * stored as indices into the unsorted item list and translated through mShownCards, so they
 * survive re-sorting and view recreation via onViewSaved and onViewInitialized.
 */
package com.dortevo.smartyoutubetv2.common.app.presenters;

import android.content.Context;

import com.dortevo.smartyoutubetv2.common.app.models.data.SettingsItem;
import com.dortevo.smartyoutubetv2.common.app.presenters.base.BasePresenter;
import com.dortevo.smartyoutubetv2.common.app.views.SettingsCardsView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SettingsCardsPresenter extends BasePresenter<SettingsCardsView> {
    /**
     * Single shared presenter; instance() swaps in the caller's context on every call.
     */
    private static SettingsCardsPresenter sInstance;
    private final List<Cards> mStack = new ArrayList<>();
    /**
     * Unsorted item index selected in each parent menu, pushed by show and popped by goBack.
     */
    private final List<Integer> mSelectedCards = new ArrayList<>();
    /**
     * Maps each displayed position to its unsorted item index for the menu currently shown.
     */
    private final List<Integer> mShownCards = new ArrayList<>();
    /**
     * -1 means no saved selection.
     */
    private int mSavedCard = -1;

    public interface Cards {
        List<SettingsItem> getItems(Context context);
        String getTitle(Context context);
    }

    private SettingsCardsPresenter(Context context) {
        super(context);
    }

    public static SettingsCardsPresenter instance(Context context) {
        if (sInstance == null) {
            sInstance = new SettingsCardsPresenter(context);
        }

        sInstance.setContext(context);

        return sInstance;
    }

    public void show(Cards menuCards) {
        if (getView() != null) {
            // Records the parent's selection before pushing, so goBack can reselect it; the new
            // menu opens at its first card.
            mSelectedCards.add(getShownCard(getView().getSelectedPosition()));
            mStack.add(menuCards);

            updateView(-1);
        } else {
            // No open view, so start a fresh stack; onViewInitialized renders it once the view
            // exists.
            mStack.clear();
            mSelectedCards.clear();
            mSavedCard = -1;

            mStack.add(menuCards);

            getViewManager().startView(SettingsCardsView.class);
        }
    }

    public boolean goBack() {
        // The root menu is never popped; false lets the caller close the screen instead.
        if (mStack.size() <= 1) {
            return false;
        }

        mStack.remove(mStack.size() - 1); // delete last card
        updateView(mSelectedCards.remove(mSelectedCards.size() - 1));

        return true;
    }

    @Override
    public void onViewInitialized() {
        if (mStack.isEmpty()) {
            if (getView() != null) {
                getView().finish();
            }
            return;
        }

        int selectedCard = mSavedCard;
        // Consumed once so a later initialization does not reuse a stale selection.
        mSavedCard = -1;

        updateView(selectedCard);
    }

    public void onViewSaved(int selectedCard) {
        mSavedCard = getShownCard(selectedCard);
    }

    private int getShownCard(int selected) {
        return selected >= 0 && selected < mShownCards.size() ? mShownCards.get(selected) : -1;
    }

    private void updateView(int selectedCard) {
        if (getView() == null || mStack.isEmpty()) {
            return;
        }

        Context context = getContext();
        Cards cards = mStack.get(mStack.size() - 1);
        List<SettingsItem> cardItems = cards.getItems(context);

        // sort cards by title
        List<Integer> sortedCardIds = new ArrayList<>();

        for (int i = 0; i < cardItems.size(); i++) {
            sortedCardIds.add(i);
        }

        // Prevents case issues
        Collator collator = Collator.getInstance();
        collator.setStrength(Collator.SECONDARY);

        // SECONDARY strength ignores case differences but still orders accented letters apart.
        Collections.sort(sortedCardIds, (item1, item2) -> collator.compare(cardItems.get(item1).title, cardItems.get(item2).title));

        List<SettingsItem> sortedItems = new ArrayList<>();
        for (int cardId : sortedCardIds) {
            sortedItems.add(cardItems.get(cardId));
        }

        mShownCards.clear();
        mShownCards.addAll(sortedCardIds);

        // Titles b, A, c give sortedCardIds 1, 0, 2, so restoring index 1 selects position 0; -1
        // or an absent index falls back to 0.
        int adjustedSelectedCard = Math.max(0, sortedCardIds.indexOf(selectedCard));

        String cardTitle = cards.getTitle(context);
        String title;
        if (mStack.size() > 1) {
            title = String.format("%s - %s", mStack.get(mStack.size() - 2).getTitle(context), cardTitle);
        } else {
            title = cardTitle;
        }
        getView().update(title, cardTitle, sortedItems, adjustedSelectedCard);
    }
}
