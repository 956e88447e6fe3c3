package com.dortevo.smartyoutubetv2.tv.ui.playback.other;

import android.view.ViewGroup;

import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.presenter.base.LongClickPresenter;

/**
 * The classic player's suggestion card: thumbnail, title and author.
 */
public class SuggestionCardPresenter extends LongClickPresenter {
    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        ImageCardView card = new ImageCardView(parent.getContext());
        card.setFocusable(true);
        card.setFocusableInTouchMode(true);
        int width = parent.getResources().getDimensionPixelSize(R.dimen.player_card_width);
        card.setMainImageDimensions(width, width * 9 / 16);
        return new Presenter.ViewHolder(card);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        super.onBindViewHolder(viewHolder, item);
        Video video = (Video) item;
        ImageCardView card = (ImageCardView) viewHolder.view;
        card.setTitleText(video.getTitle());
        card.setContentText(video.getAuthor());
        if (video.getCardImageUrl() != null) {
            Glide.with(card.getContext()).load(video.getCardImageUrl()).into(card.getMainImageView());
        } else {
            Glide.with(card.getContext()).clear(card.getMainImageView());
        }
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        super.onUnbindViewHolder(viewHolder);
        ((ImageCardView) viewHolder.view).setMainImage(null);
    }
}
