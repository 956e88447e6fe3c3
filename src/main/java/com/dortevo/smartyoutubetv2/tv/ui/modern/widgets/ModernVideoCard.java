/*
 * Renders one shelf tile whose look depends on the bound item. kindOf classifies the Video, bind
 * fills the title, metadata, badge and resume bar from it, and setThumbSize then sizes the thumb
 * frame and text columns. For that reason bind must run before setThumbSize, or a channel tile
 * misses its square size. Focus changes drive the text colors, the animated ring alpha read by
 * dispatchDraw, the title marquee, and a delayed task that either opens an embedded preview or
 * prefetches formats. Drawing is layered: onDraw paints the hybrid text box behind the children,
 * and dispatchDraw paints the playlist stack and the focus ring over them.
 */
package com.dortevo.smartyoutubetv2.tv.ui.modern.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.misc.FormatInfoPrefetcher;
import com.dortevo.smartyoutubetv2.common.misc.Skins;
import com.dortevo.smartyoutubetv2.common.prefs.AiSListFilterData;
import com.dortevo.smartyoutubetv2.common.utils.Utils;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.presenter.VideoCardPresenter;
import com.dortevo.smartyoutubetv2.tv.ui.modern.common.ModernColorScheme;
import com.dortevo.smartyoutubetv2.tv.ui.modern.common.ModernStyle;
import com.dortevo.smartyoutubetv2.tv.ui.modern.common.ModernTheme;
import com.dortevo.smartyoutubetv2.tv.ui.modern.common.ModernTiles;
import com.dortevo.smartyoutubetv2.tv.ui.widgets.embedplayer.EmbedPlayerView;
import com.dortevo.smartyoutubetv2.tv.util.ViewUtil;

/**
 * Modern shelf tile with a kind-specific look:
 *  - KIND_VIDEO: thumb, resume progress bar, rounded focus ring
 *  - KIND_PLAYLIST: thumb + stack silhouette above + collection icon on the badge
 *  - KIND_CHANNEL: circular avatar with a circular focus ring, centered single-line title
 *
 * Also:
 *  - starts an embedded-player preview after a focus dwell when previews are enabled,
 *    otherwise prefetches the focused video's formats
 *  - highlighted badges get the live background
 *  - channel titles can carry a colored [mark]
 */
public class ModernVideoCard extends LinearLayout {
    /**
     * Values returned by kindOf and kept in mKind; they choose the outline shape, badge icon, ring
     * radius, text alignment and whether previews run.
     */
    public static final int KIND_VIDEO = 0;
    public static final int KIND_PLAYLIST = 1;
    public static final int KIND_CHANNEL = 2;

    /**
     * Focus dwell before a preview opens; losing focus, clicking or rebinding inside this window
     * cancels it through stopPreview.
     */
    private static final long PREVIEW_START_DELAY_MS = 2_000;
    /**
     * How long a fading preview stays attached before it is finished and removed; this is longer
     * than its 150 ms fade-out, so the fade completes first.
     */
    private static final long PREVIEW_STOP_DELAY_MS = 500;
    private static final long PREFETCH_DELAY_MS = 1_000;

    /**
     * Non-null only while a preview is attached to mThumbFrame; stopPreview clears it before
     * release, so the next startPreview builds a fresh player.
     */
    private EmbedPlayerView mPreviewPlayer;
    /**
     * Held as fields so the exact same Runnable instances can later be passed to removeCallbacks;
     * a new method reference per post could not be cancelled.
     */
    private final Runnable mStartPreview = this::startPreview;
    private final Runnable mPrefetch = this::prefetch;

    private FrameLayout mThumbFrame;
    private ImageView mThumb;
    private View mDurationBox;
    private ImageView mDurationIcon;
    private TextView mDuration;
    private View mResume;
    private View mResumeProgress;

    private TextView mTitle;
    private TextView mLine1;
    private LinearLayout mLine2Container;
    private TextView mLabel;
    private TextView mLine2;

    /**
     * Paints are configured once in onFinishInflate and reused by every draw pass, except that
     * bind and setStackColor change the stack color.
     */
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mStackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBoxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch rectangle shared by onDraw, dispatchDraw and drawStack; each one sets it fully
     * before use, so no value carries over between them.
     */
    private final RectF mRect = new RectF();
    private final Path mStackPath = new Path();
    /**
     * Last clip applied to the title; onLayout compares against it so setClipBounds is called only
     * when the padded area changes.
     */
    private final Rect mTitleClip = new Rect();
    private float mRingInset;
    private float mRingRadius;
    // Hybrid style: an opaque box behind the text below the thumb.
    private final boolean mHybrid = ModernStyle.isHybrid();
    private float mThumbRadius;
    private int mBoxColor;
    private int mBoxFocusedColor;
    private int mBoxTextColor;
    private int mBoxFocusedTextColor;
    private int mTextPadding;
    private int mTitleBottom;
    private int mPrimaryColor;
    private int mSecondaryColor;
    private int mChannelSize;
    private CardMetadata mMeta;
    private ValueAnimator mRingAnimator;
    /**
     * Ring opacity from 0 to 1, written by the animator; at 0 dispatchDraw skips the ring
     * entirely.
     */
    private float mRingAlpha;
    /**
     * Watched fraction of the bound video; values above 1 are clamped only when the bar width is
     * computed.
     */
    private float mProgress;
    private int mKind = KIND_VIDEO;
    private int mPreviewType = 0; // 0: previews disabled
    private Video mVideo;
    // Channel titles are always single-line.
    private boolean mMultilineTitle = true;
    private boolean mTitleAutoScroll;

    /**
     * Channels are always KIND_CHANNEL, and so are items with no video that belong to channel
     * uploads. Among the rest, an item without a video that has a playlist, is a
     * playlist-as-channel or is a mix becomes KIND_PLAYLIST. Everything else, including any item
     * with a video, is KIND_VIDEO.
     */
    public static int kindOf(Video video) {
        if (!video.isChannel() && (video.hasVideo() || !video.belongsToChannelUploads())) {
            if (!video.hasVideo() && (video.hasPlaylist() || video.isPlaylistAsChannel() || video.isMix())) {
                return KIND_PLAYLIST;
            }
            return KIND_VIDEO;
        }

        return KIND_CHANNEL;
    }

    public ModernVideoCard(Context context) {
        super(context);
    }

    public ModernVideoCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ModernVideoCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // ViewGroups skip onDraw by default; the hybrid text box is painted there, so drawing must
        // be turned on.
        setWillNotDraw(false);

        mThumbFrame = findViewById(R.id.modern_card_thumb_frame);
        mThumb = findViewById(R.id.modern_card_thumb);
        mDurationBox = findViewById(R.id.modern_card_duration_box);
        mDurationIcon = findViewById(R.id.modern_card_duration_icon);
        mDuration = findViewById(R.id.modern_card_duration);
        mResume = findViewById(R.id.modern_card_resume);
        mResumeProgress = findViewById(R.id.modern_card_resume_progress);
        mTitle = findViewById(R.id.modern_card_title);
        mLine1 = findViewById(R.id.modern_card_line1);
        mLine2Container = findViewById(R.id.modern_card_line2_container);
        mLabel = findViewById(R.id.modern_card_label);
        mLine2 = findViewById(R.id.modern_card_line2);

        // Colors and dimensions are resolved once per inflation; later focus changes only pick
        // among these cached values.
        mPrimaryColor = ContextCompat.getColor(getContext(), R.color.modern_text_primary);
        mSecondaryColor = ContextCompat.getColor(getContext(), R.color.modern_text_secondary);
        // The opaque text-box layer uses its own palette: box background + muted/bright text.
        mBoxColor = ModernColorScheme.cardBackground(getContext(), false);
        mBoxFocusedColor = ModernColorScheme.cardBackground(getContext(), true);
        mBoxTextColor = ContextCompat.getColor(getContext(), R.color.card_default_text);
        mBoxFocusedTextColor = ContextCompat.getColor(getContext(), R.color.card_selected_text_grey);
        mTextPadding = getResources().getDimensionPixelSize(R.dimen.modern_tile_text_padding_hybrid);
        mTitleBottom = getResources().getDimensionPixelSize(R.dimen.modern_tile_title_bottom);

        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(getResources().getDimension(R.dimen.modern_focus_ring_width));
        mRingPaint.setColor(ContextCompat.getColor(getContext(), R.color.modern_focus_ring));
        mRingInset = getResources().getDimension(R.dimen.modern_focus_ring_inset);
        mRingRadius = getResources().getDimension(R.dimen.modern_focus_ring_radius);
        mThumbRadius = getResources().getDimension(R.dimen.modern_tile_thumb_radius);
        mChannelSize = ModernTiles.size(getContext(), R.dimen.modern_channel_tile_size);
        mStackPaint.setColor(ContextCompat.getColor(getContext(), R.color.modern_white_20));

        // Bottom padding only for now; applyTextPadding adds the side padding on each bind, once
        // the kind is known.
        mTitle.setPadding(0, 0, 0, mTitleBottom);
        if (mHybrid) {
            // Hybrid theme: its own title size; metadata uses the condensed face.
            mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.modern_tile_title_size_hybrid));
            mTitle.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            Typeface condensed = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
            mLine1.setTypeface(condensed);
            mLine2.setTypeface(condensed);
            mLabel.setTypeface(condensed);
        }

        // Pin the title's line height so tiles reserve identical heights.
        applyLineHeight(mTitle, getResources().getDimensionPixelSize(
                mHybrid ? R.dimen.modern_tile_title_line_height_hybrid : R.dimen.modern_tile_title_line_height));
        // Installs the outline provider once; later shape changes only need
        // invalidateThumbOutline.
        clipThumbnail();
    }

    /** The poster image view — target for presenters setting/clearing the image. */
    public ImageView getThumbView() {
        return mThumb;
    }

    /** KIND_VIDEO / KIND_PLAYLIST / KIND_CHANNEL of the currently bound video. */
    public int getKind() {
        return mKind;
    }

    /** 0 disables previews; 1 plays them muted. */
    public void setPreviewType(int previewType) {
        mPreviewType = previewType;
    }

    /**
     * The new options take effect at the next setTitleScrolling call, which happens on bind and on
     * each focus change.
     */
    public void setTitleOptions(boolean multiline, boolean autoscroll, float scrollSpeed) {
        mMultilineTitle = multiline;
        mTitleAutoScroll = autoscroll;
        ViewUtil.setTextScrollSpeed(mTitle, scrollSpeed);
    }

    /** Rounded or square thumb corners + focus ring. */
    public void setRoundedCorners(boolean rounded) {
        // In square mode the ring radius equals the stroke width, so dispatchDraw's radius minus
        // half the stroke leaves half a stroke width. For example, a 4 px stroke gives a 2 px ring
        // corner around 0 px thumb corners.
        float thumbRadius = rounded
                ? getResources().getDimension(R.dimen.modern_tile_thumb_radius) : 0f;
        float ringRadius = rounded
                ? getResources().getDimension(R.dimen.modern_focus_ring_radius)
                : getResources().getDimension(R.dimen.modern_focus_ring_width);
        // Both radii are stored only when the thumb radius actually differs from the current one,
        // so a repeated call changes nothing and redraws nothing.
        if (thumbRadius != mThumbRadius) {
            mThumbRadius = thumbRadius;
            mRingRadius = ringRadius;
            invalidateThumbOutline();
            invalidate();
        }
    }

    /** Bind everything that doesn't depend on exact tile size. */
    public void bind(Video video) {
        // Reused tiles must not keep playing or scheduling the previous item, so any pending or
        // running preview is dropped at once.
        stopPreview(true);
        mVideo = video;
        mKind = kindOf(video);

        // Channel titles get their [mark] in the chosen color
        mTitle.setText(mKind == KIND_CHANNEL && video.aiMarkList != -1
                ? VideoCardPresenter.addMark(getContext(), video.getTitle(), R.string.aislist_mark,
                        AiSListFilterData.instance(getContext()).getMarkColor(video.aiMarkList), false)
                : video.getTitle());

        mMeta = CardMetadata.parse(VideoCardPresenter.getSecondTitle(video));
        setTextOrHide(mLabel, mMeta.label);
        setTextOrHide(mLine2, mMeta.line2);
        // Hide the whole row when it has nothing to show
        mLine2Container.setVisibility(mMeta.label == null && mMeta.line2 == null ? GONE : VISIBLE);
        applyTextPadding();
        applyTextState(isFocused(), true); // metadata marks show AFTER the parse

        // Shorts show their own badge text
        String badgeText;
        // Shorts use their raw badge text unless they are live or have new content, in which case
        // the shared badge text is used.
        if (video.isShorts && !video.hasNewContent && !video.isLive) {
            badgeText = video.badge;
        } else {
            badgeText = VideoCardPresenter.getBadgeText(getContext(), video);
        }
        mDuration.setText(badgeText);

        // Highlighted badges get the live background
        if (VideoCardPresenter.isBadgeHighlighted(video)) {
            mDurationBox.setBackground(ModernColorScheme.liveBackground(getContext()));
        } else {
            mDurationBox.setBackgroundResource(R.drawable.modern_duration_bg);
        }

        // Playlist cards show their collection icon. Channels never show a badge.
        mDurationIcon.setVisibility(mKind == KIND_PLAYLIST ? View.VISIBLE : View.GONE);
        // An empty badge box is hidden.
        mDurationBox.setVisibility(mKind == KIND_CHANNEL || TextUtils.isEmpty(mDuration.getText())
                ? View.GONE : View.VISIBLE);

        // Any watched video shows at least 1% progress
        mProgress = video.percentWatched <= 0 ? 0f : Math.max(video.percentWatched, 1f) / 100f;
        mResume.setVisibility(mProgress > 0 && mKind == KIND_VIDEO ? View.VISIBLE : View.GONE);

        // Channel tiles center their text under the circular avatar; other kinds align to the
        // start.
        int textGravity = mKind == KIND_CHANNEL ? Gravity.CENTER_HORIZONTAL : Gravity.START;
        mTitle.setGravity(textGravity);
        mLine1.setGravity(textGravity | Gravity.CENTER_VERTICAL);
        mLine2Container.setGravity(textGravity | Gravity.CENTER_VERTICAL);
        int alignment = mKind == KIND_CHANNEL
                ? View.TEXT_ALIGNMENT_CENTER : View.TEXT_ALIGNMENT_VIEW_START;
        mTitle.setTextAlignment(alignment);
        mLine1.setTextAlignment(alignment);

        // The previous binding's marquee must not leak into reused slots
        setTitleScrolling(false);
        // presenters may set a custom stack silhouette color after bind()
        mStackPaint.setColor(ContextCompat.getColor(getContext(), R.color.modern_white_20));
        // The outline shape depends on mKind, which may have changed since the last binding of
        // this reused view.
        invalidateThumbOutline();
        // This uses the thumb width from the last setThumbSize; setThumbSize recomputes it when
        // the new size arrives.
        updateResumeProgress();
        invalidate();
    }

    /** Custom color for the playlist stack silhouette. */
    public void setStackColor(int color) {
        mStackPaint.setColor(color);
        invalidate();
    }

    /** Apply the size computed by {@link ModernTiles}. */
    public void setThumbSize(int width, int height) {
        // Channels ignore the computed size and use the square channel size, which keeps the oval
        // outline and circular ring round.
        if (mKind == KIND_CHANNEL) {
            width = mChannelSize;
            height = mChannelSize;
        }

        setSize(mThumbFrame, width, height);
        // Height -1 keeps each text view's existing height; only the widths follow the thumb.
        setSize(mTitle, width, -1);
        setSize(mLine1, width, -1);
        setSize(mLine2Container, width, -1);
        updateResumeProgress();
    }

    /** Single-line unless multiline mode is on (channels are always single-line). */
    private int titleLines() {
        return mKind == KIND_CHANNEL || !mMultilineTitle ? 1 : 2;
    }

    /**
     * Outside hybrid mode, the marquee runs whenever focus, auto-scroll and a one-line title
     * coincide, whether or not the text is truncated.
     */
    private void setTitleScrolling(boolean scroll) {
        if (!mHybrid) {
            if (scroll && mTitleAutoScroll && titleLines() == 1) {
                mTitle.setSingleLine(true);
                mTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                mTitle.setMarqueeRepeatLimit(-1);
                mTitle.setSelected(true);
            } else {
                mTitle.setSelected(false);
                mTitle.setSingleLine(false);
                mTitle.setMaxLines(titleLines());
                mTitle.setEllipsize(TextUtils.TruncateAt.END);
            }
            return;
        }

        // Truncation can be checked only after a text layout exists, so the call is retried on the
        // title's message queue.
        if (scroll && mTitleAutoScroll && mTitle.getLayout() == null) {
            // not laid out yet: retry once it is
            mTitle.post(() -> {
                // Focus may have left before the posted retry runs; then the retry is skipped and
                // the title stays in its unfocused state.
                if (isFocused() && mTitle.getLayout() != null) {
                    setTitleScrolling(true);
                }
            });
            return;
        }

        // Only truncated titles scroll; keep the current height while the marquee runs single-line.
        if (scroll && mTitleAutoScroll && ViewUtil.isTruncated(mTitle)) {
            // A two-line title switched to single-line would shrink, so its current height becomes
            // the minimum height while it scrolls.
            int maxHeight = mTitle.getHeight();

            mTitle.setSingleLine(true);
            mTitle.setMinHeight(maxHeight);
            mTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            mTitle.setMarqueeRepeatLimit(-1);
            mTitle.setSelected(true);
        } else {
            mTitle.setSelected(false);
            mTitle.setSingleLine(false);
            mTitle.setMaxLines(titleLines());
            mTitle.setEllipsize(TextUtils.TruncateAt.END);
            mTitle.setMinHeight(0); // reused slots keep the LAST bind's height otherwise
        }
    }

    public int getThumbHeight() {
        return mThumbFrame.getLayoutParams().height;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, android.graphics.Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // Colors and ring respond first; the marquee and the delayed preview or prefetch follow
        // from the same focus state.
        applyTextState(gainFocus, false);
        invalidate();
        animateRing(gainFocus ? 1f : 0f);
        setTitleScrolling(gainFocus);
        if (gainFocus) {
            // Only videos preview or prefetch; channels and playlists have nothing to play.
            if (mKind == KIND_VIDEO && mVideo != null && mVideo.videoId != null) {
                // A nonzero preview type starts a preview after a 2 s dwell; otherwise only a 1 s
                // prefetch is scheduled, so the two never both start.
                if (mPreviewType != 0) {
                    Utils.postDelayed(mStartPreview, PREVIEW_START_DELAY_MS);
                } else {
                    Utils.postDelayed(mPrefetch, PREFETCH_DELAY_MS);
                }
            }
        } else {
            // On focus loss a pending prefetch is dropped and any preview fades out instead of
            // vanishing at once.
            Utils.removeCallbacks(mPrefetch);
            stopPreview(false);
        }
    }

    @Override
    public boolean performClick() {
        // A click cancels both delayed tasks and removes the preview at once before the normal
        // click handling runs.
        Utils.removeCallbacks(mPrefetch);
        stopPreview(true);
        return super.performClick();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes the preview synchronously so no player outlives the detached view.
        stopPreview(true);
        super.onDetachedFromWindow();
    }

    private void prefetch() {
        // The focus and skin-trait check runs when the task fires, not when it is posted, so a
        // tile that lost focus in the meantime does nothing.
        if (mVideo != null && (hasFocus() || isFocused()) && Skins.getTraits().prefetchesFocusedVideo()) {
            FormatInfoPrefetcher.instance().prefetch(mVideo.videoId);
        }
    }

    /** Called from the dwell runnable, so focus is re-checked: it can have left meanwhile. */
    private void startPreview() {
        if (mVideo == null || !(hasFocus() || isFocused())) {
            return;
        }

        // When a player already exists, only openVideo runs again; it is not rebuilt or re-added.
        if (mPreviewPlayer == null) {
            mPreviewPlayer = new EmbedPlayerView(getContext());
            mPreviewPlayer.setQuality(1);
            mPreviewPlayer.setUseController(false);
            // Only preview type 1 is muted; any other nonzero type plays with sound.
            mPreviewPlayer.setMute(mPreviewType == 1);
            mPreviewPlayer.setBackgroundColor(Color.BLACK);
            // The player starts invisible and fades to full opacity over 1.5 s, so the thumbnail
            // stays visible until it is covered.
            mPreviewPlayer.setAlpha(0);
            // above the thumbnail
            mThumbFrame.addView(mPreviewPlayer, 1,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            mPreviewPlayer.animate().alpha(1f).setDuration(1_500).setInterpolator(ModernTheme.previewFadeInterpolator());
        }

        mPreviewPlayer.openVideo(mVideo);
    }

    private void stopPreview(boolean immediately) {
        // Pending starts are removed even when no player exists, which also stops a preview that
        // has been scheduled but not yet created.
        Utils.removeCallbacks(mStartPreview);

        EmbedPlayerView preview = mPreviewPlayer;
        if (preview == null) {
            return;
        }
        // The field is cleared before release, so a new preview can start while this one is still
        // fading out.
        mPreviewPlayer = null;

        if (immediately) {
            preview.finish();
            mThumbFrame.removeView(preview);
        } else {
            // Fade out, then release this player once hidden.
            preview.setMute(true);
            // The fading player is muted at once so its audio does not overlap a new focus target.
            preview.animate().alpha(0).setDuration(150);
            Utils.postDelayed(() -> {
                preview.finish();
                mThumbFrame.removeView(preview);
            }, PREVIEW_STOP_DELAY_MS);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Clip the title to its padded area; skip when the rect didn't change.
        int clipLeft = mTitle.getPaddingLeft();
        int clipRight = mTitle.getWidth() - mTitle.getPaddingRight();
        if (mTitleClip.left != clipLeft || mTitleClip.right != clipRight || mTitleClip.height() != mTitle.getHeight()) {
            mTitleClip.set(clipLeft, 0, clipRight, mTitle.getHeight());
            mTitle.setClipBounds(mTitleClip);
        }
    }

    /** The hybrid theme draws a textbox below the thumb — not for channels. */
    private boolean hasTextBox() {
        return mHybrid && mKind != KIND_CHANNEL;
    }

    /** Text sits inside the textbox → symmetric side padding. */
    private void applyTextPadding() {
        // Text inside the hybrid box gets equal side padding; plain tiles and channels keep flush
        // edges.
        int side = hasTextBox() ? mTextPadding : 0;
        mTitle.setPadding(side, 0, side, mTitleBottom);
        mLine1.setPadding(side, 0, side, 0);
        mLine2Container.setPadding(side, 0, side, 0);
    }

    /** Title + metadata colors follow focus; focused metadata marks follow the dark-on-light palette. */
    private void applyTextState(boolean focused, boolean metaChanged) {
        boolean box = hasTextBox();
        // Box mode: box text colors by focus. Otherwise metadata stays secondary
        // and the title lights up only when focused.
        int titleColor = box ? (focused ? mBoxFocusedTextColor : mBoxTextColor)
                : mSecondaryColor;
        mTitle.setTextColor(box ? titleColor : focused ? mPrimaryColor : mSecondaryColor);
        mLine1.setTextColor(titleColor);
        mLine2.setTextColor(titleColor);
        mLabel.setTextColor(titleColor);
        // Focused box: the label uses the badge background made for light surfaces
        mLabel.setBackgroundResource(box && focused
                ? R.drawable.modern_badge_bg_on_light : R.drawable.modern_badge_bg);

        // Marks are repainted on every focus change in box mode, and whenever bind() refreshes them.
        if (mVideo != null && mMeta != null && (box || metaChanged)) {
            CharSequence marks = VideoCardPresenter.getMarks(getContext(), mVideo, box && focused);
            // keep colored marks readable on the box background
            if (box) {
                // The contrast is checked against the box color for the current focus state, since
                // that is what sits behind the text.
                marks = readable(marks, focused ? mBoxFocusedColor : mBoxColor);
            }
            setTextOrHide(mLine1, withMarks(marks, mMeta.line1));
        }
    }

    /** Fix [mark] colors too dark or too light to read on the box background. */
    private static CharSequence readable(CharSequence text, int background) {
        // Spans are adjusted only on plain Spanned text over an opaque background; anything else
        // is returned unchanged.
        if (!(text instanceof Spanned) || Color.alpha(background) != 255) {
            return text; // only opaque backgrounds are handled
        }
        Spanned spanned = (Spanned) text;
        SpannableString fixed = null;
        for (ForegroundColorSpan span : spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class)) {
            int color = span.getForegroundColor();
            // shift toward the readable extreme until the minimum contrast
            // ratio against the box is met, in up to 20 steps
            int toward = ColorUtils.calculateLuminance(background) < 0.5 ? Color.WHITE : Color.BLACK;
            int fixedColor = color;
            // Each step blends the original color i/20 of the way toward the target, with the
            // alpha forced to 255 for the test. In the worst case the loop ends on the full target
            // color: at i = 20 it checks the 19/20 blend and, if that still fails, assigns the
            // 20/20 blend.
            for (int i = 1; i <= 20 && ColorUtils
                    .calculateContrast(ColorUtils.setAlphaComponent(fixedColor, 255), background) < MIN_TEXT_CONTRAST; i++) {
                fixedColor = ColorUtils.blendARGB(color, toward, i / 20f);
            }
            if (fixedColor != color) {
                if (fixed == null) {
                    // The copy is made only once a span actually needs a change; unchanged text is
                    // returned as the same object.
                    fixed = new SpannableString(text);
                }
                // The copy carries the same span objects, so the original span can be found,
                // removed and replaced over the same character range.
                int start = fixed.getSpanStart(span);
                int end = fixed.getSpanEnd(span);
                fixed.removeSpan(span);
                fixed.setSpan(new ForegroundColorSpan(fixedColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return fixed != null ? fixed : text;
    }

    private static final double MIN_TEXT_CONTRAST = 4.5;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The hybrid text box: from under the thumb down to the card's bottom.
        if (hasTextBox()) {
            float left = mThumbFrame.getLeft();
            float right = mThumbFrame.getRight();
            // The box starts one corner radius above the thumb's bottom edge. With an 8 px radius
            // it begins 8 px under the thumb, so the thumb's rounded bottom corners sit over solid
            // box color.
            float top = mThumbFrame.getBottom() - mThumbRadius; // tucked under the thumb
            float bottom = getHeight();

            mBoxPaint.setColor(isFocused() ? mBoxFocusedColor : mBoxColor);
            mRect.set(left, top, right, bottom);
            canvas.drawRoundRect(mRect, mThumbRadius, mThumbRadius, mBoxPaint);
            // The round rect also rounds its top corners; this strip of one radius squares them,
            // and the thumb covers it.
            canvas.drawRect(left, top, right, Math.min(bottom, top + mThumbRadius), mBoxPaint); // square off the top
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // This runs after the children are drawn, so the stack and ring paint over the thumbnail
        // and text.
        super.dispatchDraw(canvas);

        float left = mThumbFrame.getLeft();
        float top = mThumbFrame.getTop();
        float right = mThumbFrame.getRight();
        // In box mode the ring encloses both the thumb and the box down to the card's bottom.
        float bottom = hasTextBox() ? getHeight() : mThumbFrame.getBottom();

        if (mKind == KIND_PLAYLIST) {
            drawStack(canvas, left, top, right);
        }

        if (mRingAlpha <= 0f) {
            return;
        }

        // Inset by half the stroke so the stroke stays within the ring rect.
        float half = mRingPaint.getStrokeWidth() / 2;
        // Example: a 4 px stroke with a 6 px inset around a thumb spanning 0..320 gives a rect
        // from -4 to 324. The stroke, centered on that edge, reaches out to -6 and 326, exactly
        // the inset.
        mRect.set(left - mRingInset + half, top - mRingInset + half, right + mRingInset - half, bottom + mRingInset - half);
        mRingPaint.setAlpha(Math.round(mRingAlpha * 255));

        // Channel tiles are square, so half the width as the corner radius draws a circle around
        // the oval avatar.
        float radius = mKind == KIND_CHANNEL ? mRect.width() / 2 : mRingRadius - half;
        canvas.drawRoundRect(mRect, radius, radius, mRingPaint);
    }

    private void drawStack(Canvas canvas, float left, float top, float right) {
        float inset = getResources().getDimension(R.dimen.modern_stack_inset);
        float depth = getResources().getDimension(R.dimen.modern_stack_height);
        float gap = getResources().getDimension(R.dimen.modern_stack_gap);
        float radius = getResources().getDimension(R.dimen.modern_stack_radius);

        // The silhouette ends gap pixels above the thumb. With top 100, gap 4 and depth 6, it
        // spans 90..96.
        float bottom = top - gap;
        float tileTop = bottom - depth;

        // a rounded rect with only the TOP corners rounded
        mStackPath.reset();
        mRect.set(left + inset, tileTop, right - inset, tileTop + radius * 2);
        // The eight values are x,y radii for the top-left, top-right, bottom-right and bottom-left
        // corners, so only the top two are rounded.
        mStackPath.addRoundRect(mRect, new float[]{radius, radius, radius, radius, 0, 0, 0, 0}, Path.Direction.CW);

        // clip to the strip above the thumb
        canvas.save();
        // The shape is 2 * radius tall; the clip keeps only the strip from tileTop down to bottom.
        // With radius 6 the path spans 90..102 and only 90..96 is drawn.
        canvas.clipRect(left + inset, tileTop, right - inset, bottom);
        canvas.drawPath(mStackPath, mStackPaint);
        canvas.restore();
    }

    private void animateRing(float target) {
        // The running animation is cancelled so the new one starts from the current alpha, without
        // a jump when focus flips quickly.
        if (mRingAnimator != null) {
            mRingAnimator.cancel();
        }

        mRingAnimator = ValueAnimator.ofFloat(mRingAlpha, target);
        mRingAnimator.setDuration(150);
        mRingAnimator.setInterpolator(ModernTheme.fastInterpolator());
        mRingAnimator.addUpdateListener(a -> {
            mRingAlpha = (float) a.getAnimatedValue();
            invalidate();
        });
        mRingAnimator.start();
    }

    private void updateResumeProgress() {
        // This falls back to width 0 when the frame has no layout params yet. For example, a 320
        // px thumb at 0.25 progress gives an 80 px bar.
        int width = mThumbFrame.getLayoutParams() != null ? mThumbFrame.getLayoutParams().width : 0;
        ViewGroup.LayoutParams lp = mResumeProgress.getLayoutParams();
        lp.width = Math.round(width * Math.min(mProgress, 1f));
        mResumeProgress.setLayoutParams(lp);
    }

    private void clipThumbnail() {
        // Outline clip: oval for channels, rounded rect otherwise.
        mThumbFrame.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // mKind and mThumbRadius are read when the outline is queried, which is why
                // changes to them are followed by invalidateThumbOutline.
                if (mKind == KIND_CHANNEL) {
                    outline.setOval(0, 0, view.getWidth(), view.getHeight());
                } else {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), mThumbRadius);
                }
            }
        });
        mThumbFrame.setClipToOutline(true);
    }

    private void invalidateThumbOutline() {
        mThumbFrame.invalidateOutline();
    }

    private static void applyLineHeight(TextView view, int lineHeight) {
        // The extra spacing is the target height minus the font's natural line height. A 40 px
        // target over 34 px metrics adds 6 px to every line, whatever the content.
        float extra = lineHeight - view.getPaint().getFontMetricsInt(null);
        view.setLineSpacing(extra, 1f);
    }

    /** [mark] tokens followed by the metadata; either part may be empty. */
    private static CharSequence withMarks(CharSequence marks, CharSequence metadata) {
        // With both parts present, they are joined with a bullet separator; with one part missing,
        // the other is returned as is, spans intact.
        if (TextUtils.isEmpty(marks)) {
            return metadata;
        }
        if (TextUtils.isEmpty(metadata)) {
            return marks;
        }
        return TextUtils.concat(marks, " \u2022 ", metadata);
    }

    private static void setTextOrHide(TextView view, CharSequence text) {
        view.setText(text);
        // Empty or null text hides the view completely, so it reserves no space in the column.
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    private static void setSize(View view, int width, int height) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.width = width;
        // A height of zero or less leaves the current height alone; only the width is always
        // replaced.
        if (height > 0) {
            lp.height = height;
        }
        view.setLayoutParams(lp);
    }
}
