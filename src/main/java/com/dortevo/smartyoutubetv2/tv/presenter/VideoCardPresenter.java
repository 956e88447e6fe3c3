/*
 * What a video card shows beside its image: the metadata line, the badge (duration, live), the
 * marks in front of the metadata, and the list of image urls to try, skipping those the image host
 * reported missing.
 */
package com.dortevo.smartyoutubetv2.tv.presenter;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.load.HttpException;
import com.bumptech.glide.load.engine.GlideException;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.tv.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class VideoCardPresenter {
    private static final ImageUrls sImageUrls = new ImageUrls();

    private VideoCardPresenter() {
    }

    /** Image urls of a card, in the order to try them. */
    public static final class ImageUrls {
        private final Set<String> mMissing = Collections.synchronizedSet(new HashSet<>());

        /** The frame chosen instead of the thumbnail (may be null) first, then the card's image. */
        public List<String> get(String cachedImageUrl, String cardImageUrl, String videoId) {
            List<String> urls = new ArrayList<>();
            if (cachedImageUrl != null && !mMissing.contains(cachedImageUrl)) {
                urls.add(cachedImageUrl);
            }
            if (cardImageUrl != null && !urls.contains(cardImageUrl)) {
                urls.add(cardImageUrl);
            }
            if (urls.isEmpty()) {
                // Never empty: the card's image is tried even when it has no url, leaving the placeholder
                urls.add(cardImageUrl);
            }
            return urls;
        }

        public void setMissing(String url) {
            mMissing.add(url);
        }
    }

    public static ImageUrls getImageUrls() {
        return sImageUrls;
    }

    /** The image host answered "not found" (other failures may pass). */
    public static boolean isNotFound(GlideException e) {
        if (e == null) {
            return false;
        }
        for (Throwable cause : e.getRootCauses()) {
            if (cause instanceof HttpException && ((HttpException) cause).getStatusCode() == 404) {
                return true;
            }
        }
        return false;
    }

    /** "[mark] text" (or "text [mark]"), the mark in the given colour. */
    public static CharSequence addMark(Context context, CharSequence text, int markResId, int color, boolean after) {
        CharSequence mark = mark(context, markResId, color);
        return after ? TextUtils.concat(text, " ", mark) : TextUtils.concat(mark, " ", text);
    }

    /** The metadata line: "author • views • date" as the service gave it, else the author. */
    public static CharSequence getSecondTitle(Video video) {
        return video.getSecondTitle() != null ? video.getSecondTitle() : video.getAuthor();
    }

    /** Duration, or LIVE / UPCOMING. */
    public static String getBadgeText(Context context, Video video) {
        if (video.isLive) {
            return context.getString(R.string.badge_live);
        }
        if (video.isUpcoming) {
            return context.getString(R.string.badge_upcoming);
        }
        return video.badge;
    }

    public static boolean isBadgeHighlighted(Video video) {
        return video.isLive || video.isUpcoming;
    }

    /** Marks shown before the metadata: the members-only label. */
    public static CharSequence getMarks(Context context, Video video, boolean onLight) {
        return video.membersLabel == null ? null
                : mark(context, R.string.badge_members, ContextCompat.getColor(context, onLight ? R.color.dark_red : R.color.red));
    }

    private static CharSequence mark(Context context, int markResId, int color) {
        SpannableString mark = new SpannableString("[" + context.getString(markResId) + "]");
        mark.setSpan(new ForegroundColorSpan(color), 0, mark.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return mark;
    }
}
