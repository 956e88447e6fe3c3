/*
 * Binds Video items to ModernVideoCard views and loads each thumbnail with Glide as a chain of
 * fallback URLs. Card settings are read from MainUIData once, on the first onCreateViewHolder, and
 * reused for every bind. A weak map remembers which URL each card shows, so a rebind with the same
 * thumbnail skips the load, and onUnbindViewHolder clears that entry along with the request and
 * the drawable. With a CardHold set, binding an empty card calls hold, ImageListener calls ready
 * once the chain succeeds or its last URL fails, and unbinding calls drop.
 */
package com.dortevo.smartyoutubetv2.tv.ui.modern.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.prefs.MainUIData;
import com.dortevo.smartyoutubetv2.common.utils.ClickbaitRemover;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.presenter.CardHold;
import com.dortevo.smartyoutubetv2.tv.presenter.VideoCardPresenter;
import com.dortevo.smartyoutubetv2.tv.presenter.base.LongClickPresenter;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Draws cards via {@link ModernVideoCard}. When a {@link CardHold} is set, a card
 * without an image is held until its thumbnail has loaded or failed.
 */
public class ModernCardPresenter extends LongClickPresenter {
    /**
     * A width id of 0, as the no-arg constructor passes, keeps the layout's own thumbnail size,
     * and the height id is then unused.
     */
    private final int mWidthResId;
    private final int mThumbHeightResId;
    private CardHold mHold;
    /**
     * -1 marks that the settings below have not been read yet; onCreateViewHolder fills all six
     * fields together.
     */
    private int mThumbQuality = -1;
    private int mPreviewType;
    private boolean mMultilineTitle;
    private boolean mTitleAutoScroll;
    private float mTitleScrollSpeed;
    private boolean mRoundedCorners;
    /**
     * Keyed weakly by card view, so discarded views leave no entry; first is the URL bind asked
     * for, second is the URL Glide actually loaded, which may be a fallback.
     */
    private final Map<View, Pair<String, String>> mShownImages = new WeakHashMap<>();

    public ModernCardPresenter(int widthResId, int thumbHeightResId) {
        mWidthResId = widthResId;
        mThumbHeightResId = thumbHeightResId;
    }

    public ModernCardPresenter() {
        this(0, 0);
    }

    public void enableImageHold(CardHold hold) {
        mHold = hold;
    }

    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        Context context = parent.getContext();

        if (mThumbQuality == -1) {
            mThumbQuality = MainUIData.instance(context).getThumbQuality();
            mPreviewType = MainUIData.instance(context).getCardPreviewType();
            mMultilineTitle = MainUIData.instance(context).isCardMultilineTitleEnabled();
            mTitleAutoScroll = MainUIData.instance(context).isCardTextAutoScrollEnabled();
            mTitleScrollSpeed = MainUIData.instance(context).getCardTextScrollSpeed();
            mRoundedCorners = MainUIData.instance(context).isUiTweakEnabled(1L);
        }

        ModernVideoCard card = (ModernVideoCard) LayoutInflater.from(context)
                .inflate(R.layout.modern_video_card, parent, false);

        if (mWidthResId != 0) {
            card.setThumbSize(
                    context.getResources().getDimensionPixelSize(mWidthResId),
                    context.getResources().getDimensionPixelSize(mThumbHeightResId));
        }

        return new Presenter.ViewHolder(card);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder holder, Object item) {
        super.onBindViewHolder(holder, item);

        ModernVideoCard card = (ModernVideoCard) holder.view;
        Video video = (Video) item;
        Context context = card.getContext();

        card.setPreviewType(mPreviewType);
        card.setTitleOptions(mMultilineTitle, mTitleAutoScroll, mTitleScrollSpeed);
        card.setRoundedCorners(mRoundedCorners);
        // Text is bound before the activity check, so a card of a destroyed activity still shows
        // its metadata; only the image load is skipped, because Glide.with rejects a destroyed
        // activity.
        card.bind(video);

        Activity activity = findActivity(context);
        if (activity != null && activity.isDestroyed()) {
            return;
        }

        boolean isHeld = false;
        RequestBuilder<Drawable> builder = null;
        boolean isLast = true;
        CenterCrop centerCrop = new CenterCrop();

        String cachedImageUrl = ClickbaitRemover.updateThumbnail(video, mThumbQuality);

        // Don't reload an image that is already shown
        if (isImageShown(card, cachedImageUrl)) {
            return;
        }

        // The stale entry is removed before the new load, so a rebind cannot skip loading until
        // ImageListener records a success.
        mShownImages.remove(card);

        // A card still showing an older image is not held; it keeps that image until the new one
        // arrives.
        if (mHold != null && card.getThumbView().getDrawable() == null) {
            isHeld = true;
        }

        if (isHeld) {
            mHold.hold(card);
        }

        List<String> imageUrls = VideoCardPresenter.getImageUrls().get(cachedImageUrl, video.cardImageUrl, video.videoId);

        // Chain the urls from last to first, each earlier one falling back to the next on error
        for (int i = imageUrls.size() - 1; i >= 0; i--) {
            // Example with urls [a, b, c]: c is built first with isLast true, then b gets error(c)
            // and a gets error(b), so a loads first and falls back to b, then c; only c's listener
            // releases a hold on failure.
            RequestBuilder<Drawable> request = Glide.with(context)
                    .load(imageUrls.get(i))
                    .transform(centerCrop)
                    .transition(DrawableTransitionOptions.withCrossFade(150))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .listener(new ImageListener(card, cachedImageUrl, isHeld, isLast));

            // Stack cards tint their backing frame from the thumbnail
            if (card.getKind() == ModernVideoCard.KIND_PLAYLIST) {
                request = request.addListener(new StackColorListener(card));
            }

            if (builder != null) {
                request = request.error(builder);
            }

            builder = request;
            isLast = false;
        }

        // Loading into the same ImageView replaces any request Glide still has running for it.
        builder.into(card.getThumbView());
    }

    private static Activity findActivity(Context context) {
        // Walks the ContextWrapper chain; an application context, or a chain with no Activity,
        // gives null, and the load then goes ahead.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private boolean isImageShown(ModernVideoCard card, String url) {
        Pair<String, String> shownValues = mShownImages.get(card);
        // A match also needs the drawable still present, since onUnbindViewHolder sets it to null.
        return url != null && shownValues != null && card.getThumbView().getDrawable() != null
                && (url.equals(shownValues.first) || url.equals(shownValues.second));
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder holder) {
        super.onUnbindViewHolder(holder);

        ModernVideoCard card = (ModernVideoCard) holder.view;
        if (mHold != null) {
            // Released so the CardHold stops waiting for a card whose request is about to be
            // cleared.
            mHold.drop(card);
        }
        mShownImages.remove(card);
        // The application context keeps this call independent of the card's activity; nulling the
        // drawable afterwards makes the next bind treat the card as empty and hold it.
        Glide.with(card.getContext().getApplicationContext()).clear(card.getThumbView());
        card.getThumbView().setImageDrawable(null);
    }

    private final class ImageListener implements RequestListener<Drawable> {
        private final ModernVideoCard mCard;
        private final String mImageUrl;
        private final boolean mIsHeld;
        private final boolean mIsLast;

        ImageListener(ModernVideoCard card, String originalImageUrl, boolean isHeld, boolean isLast) {
            mCard = card;
            mImageUrl = originalImageUrl;
            mIsHeld = isHeld;
            mIsLast = isLast;
        }

        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
            // Only not-found errors on String models are reported to the shared URL store through
            // setMissing.
            if (model instanceof String && VideoCardPresenter.isNotFound(e)) {
                VideoCardPresenter.getImageUrls().setMissing((String) model);
            }

            // Earlier links fall through to their error request, so only the last link's failure
            // ends the chain and releases the hold.
            if (mIsLast && mIsHeld) {
                mHold.ready(mCard);
            }

            return false;
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
            // Whichever link succeeds ends the chain, so any listener that gets here records the
            // pair and releases a held card.
            mShownImages.put(mCard, new Pair<>(mImageUrl, model instanceof String ? (String) model : null));
            if (mIsHeld) {
                mHold.ready(mCard);
            }
            return false;
        }
    }

    /**
     * Paints the card's stack color with a dimmed average color
     * sampled from the loaded thumbnail.
     */
    private static final class StackColorListener implements RequestListener<Drawable> {
        private final ModernVideoCard mCard;

        StackColorListener(ModernVideoCard card) {
            mCard = card;
        }

        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
            return false;
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
            if (resource instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) resource).getBitmap();
                if (bitmap != null && !bitmap.isRecycled()) {
                    // Scaling to one pixel with filtering gives roughly the image's average, for
                    // example (200, 100, 50) times 0.6 gives (120, 60, 30).
                    Bitmap sample = Bitmap.createScaledBitmap(bitmap, 1, 1, true);
                    int pixel = sample.getPixel(0, 0);
                    float factor = 0.6f;
                    int rgb = Color.rgb(
                            Math.round(Color.red(pixel) * factor),
                            Math.round(Color.green(pixel) * factor),
                            Math.round(Color.blue(pixel) * factor));
                    mCard.setStackColor(rgb);
                }
            }
            // Returning false lets Glide still set the thumbnail; this listener only reads the
            // bitmap.
            return false;
        }
    }
}
