/*
 * Leanback presenters for the Channels column, both inflating the same row layout. The channel
 * presenter binds a Video: its title, marked when the channel belongs to an AI list, and its card
 * image loaded by Glide and cropped to a circle. The nested presenter builds fixed icon rows whose
 * icon and tint are set once at creation, since they never change per item.
 */
package com.dortevo.smartyoutubetv2.tv.ui.modern.browse;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.prefs.AiSListFilterData;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.presenter.VideoCardPresenter;

/**
 * Channel rows for the Channels column: circular avatar and name.
 */
class ModernChannelItemPresenter extends Presenter {
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.modern_subscription_channel, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, Object item) {
        // Items must be Video instances; anything else makes this cast throw.
        Video video = (Video) item;
        View view = holder.view;
        TextView name = view.findViewById(R.id.modern_subs_name);
        // Channels in an AI list get a colored mark before the title.
        name.setText(video.aiMarkList != -1
                ? VideoCardPresenter.addMark(view.getContext(), video.getTitle(), R.string.aislist_mark,
                AiSListFilterData.instance(view.getContext()).getMarkColor(video.aiMarkList), false)
                : video.getTitle());

        ImageView avatar = view.findViewById(R.id.modern_subs_avatar);
        // Clear any tint so avatars keep their colors.
        ImageViewCompat.setImageTintList(avatar, null);
        Glide.with(view.getContext()).load(video.getCardImageUrl())
                .transform(new CircleCrop())
                .into(avatar);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder holder) {
        // Cancel the avatar request so a stale load can't land on a recycled row.
        Glide.with(holder.view.getContext())
                .clear((View) holder.view.findViewById(R.id.modern_subs_avatar));
    }

    /** Static icon row (the filter row). */
    static class IconItemPresenter extends Presenter {
        /**
         * Drawable resource id shown in every row this presenter creates.
         */
        private final int mIcon;

        IconItemPresenter(int icon) {
            mIcon = icon;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.modern_subscription_channel, parent, false);
            ImageView avatar = view.findViewById(R.id.modern_subs_avatar);
            // Set at creation rather than at bind time, because every row of this presenter shows
            // the same icon; the row's text is set by the adapter listener in ModernChannelsView.
            avatar.setImageResource(mIcon);
            // Icon rows get a themed tint; channel rows stay full color.
            ImageViewCompat.setImageTintList(avatar,
                    ContextCompat.getColorStateList(parent.getContext(), R.color.modern_pill_text));
            return new ViewHolder(view);
        }

        /**
         * Nothing here depends on the item, so binding is empty.
         */
        @Override
        public void onBindViewHolder(ViewHolder holder, Object item) {
        }

        @Override
        public void onUnbindViewHolder(ViewHolder holder) {
        }
    }
}
