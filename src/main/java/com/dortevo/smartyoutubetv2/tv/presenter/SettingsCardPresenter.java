package com.dortevo.smartyoutubetv2.tv.presenter;

import android.view.ViewGroup;

import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;

import com.dortevo.smartyoutubetv2.common.app.models.data.SettingsItem;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.ui.settingscards.SettingsCardLongPress;

/**
 * A settings entry as a card with its icon and title; a long press goes to the listener.
 */
public class SettingsCardPresenter extends Presenter {
    private OnCardLongPressedListener mOnCardLongPressedListener;

    public interface OnCardLongPressedListener {
        boolean onCardLongPressed(SettingsItem item);
    }

    public void setOnCardLongPressedListener(OnCardLongPressedListener listener) {
        mOnCardLongPressedListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        ImageCardView card = new ImageCardView(parent.getContext());
        card.setFocusable(true);
        card.setFocusableInTouchMode(true);
        int width = parent.getResources().getDimensionPixelSize(R.dimen.settings_card_width);
        card.setMainImageDimensions(width, width / 2);
        return new ViewHolder(card);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        SettingsItem settingsItem = (SettingsItem) item;
        ImageCardView card = (ImageCardView) viewHolder.view;
        card.setTitleText(settingsItem.title);
        if (settingsItem.imageResId > 0) {
            card.setMainImage(card.getContext().getDrawable(settingsItem.imageResId));
        }
        SettingsCardLongPress.attach(card, () -> mOnCardLongPressedListener != null && mOnCardLongPressedListener.onCardLongPressed(settingsItem));
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        ImageCardView card = (ImageCardView) viewHolder.view;
        card.setMainImage(null);
        SettingsCardLongPress.detach(card);
    }
}
