/*
 * Draws a dim layer over the whole view with a rounded hole over the video rect, a thin progress
 * bar along the bottom of that hole, and a panel with the title, a channel row, a subscribe row
 * and action buttons. The host passes in the video geometry through setVideoRect and the clip
 * through bind. A Listener supplies the playback position, the play state and each action's state,
 * and it receives every click and key command. While the view is shown, a self-rescheduling tick
 * polls the Listener to update the progress, the pause indicator and the time label. onVideoKey
 * handles keys while the video has focus, and onPanelKey moves focus inside the panel.
 */
package com.dortevo.smartyoutubetv2.tv.ui.modern.playback;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.bumptech.glide.Glide;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.ui.modern.common.ModernColorScheme;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;

import java.util.Locale;

/**
 * Shorts overlay: dims everything around the video rect and shows title, channel, actions and progress.
 */
public class ModernShortsOverlay extends FrameLayout {
    /**
     * Poll interval for updatePlaybackState, which keeps reposting itself only while attached,
     * shown and given a listener.
     */
    private static final long TICK_MS = 250;

    /**
     * Host callbacks. Clicks and video keys call them without a null check, so setListener must
     * run before the overlay gets any input.
     */
    public interface Listener {
        long getShortsPositionMs();

        long getShortsDurationMs();

        boolean isShortsPlaying();

        boolean isShortsActionActive(int id);

        void onShortsAction(int id);

        void onShortsTogglePlayback();

        void onShortsPrevious();

        void onShortsNext();

        void onShortsMore();
    }

    /**
     * Paints the even-odd path mBackground, which fills everything except the rounded video rect.
     */
    private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mBackground = new Path();
    /**
     * Video area in this view's coordinates. It stays empty until setVideoRect runs, and while
     * empty neither the hole nor the progress bar is drawn.
     */
    private final RectF mVideoRect = new RectF();
    private final Paint mTrackPaint = new Paint();
    private final Paint mProgressPaint = new Paint();
    private final Path mVideoClip = new Path();
    /**
     * One shared instance, so removeCallbacks can cancel the pending tick before each repost.
     */
    private final Runnable mTick = this::updatePlaybackState;
    private LinearLayout mPanel;

    private TextView mTitle;
    private View mChannel;
    private View mSubscribe;
    private LinearLayout mActions;
    private ImageView mState;
    private TextView mTime;
    private Listener mListener;
    /**
     * Fraction from 0 to 1 of the clip played, as last read by updatePlaybackState. onDraw scales
     * the width of the accent bar by it.
     */
    private float mProgress;

    public ModernShortsOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        // FrameLayout skips onDraw by default, and the dim layer and progress bar are drawn there.
        setWillNotDraw(false);
        mBackgroundPaint.setColor(ModernColorScheme.background(context));
        mTrackPaint.setColor(ContextCompat.getColor(context, R.color.modern_white_30));
        mProgressPaint.setColor(ModernColorScheme.accent(context));
    }

    /**
     * Inflates with attachToRoot false, so the caller must add the returned view to parent itself.
     */
    public static ModernShortsOverlay inflate(ViewGroup parent) {
        return (ModernShortsOverlay) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.modern_shorts_overlay, parent, false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mPanel = findViewById(R.id.modern_shorts_panel);
        mTitle = findViewById(R.id.modern_shorts_title);
        mChannel = findViewById(R.id.modern_shorts_channel);
        mSubscribe = findViewById(R.id.modern_shorts_subscribe);
        mActions = findViewById(R.id.modern_shorts_actions);
        mState = findViewById(R.id.modern_shorts_state);
        mTime = findViewById(R.id.modern_shorts_time);
        bindRow(mSubscribe, R.drawable.modern_ic_add, getContext().getString(R.string.action_subscribe));

        // Each lambda reads mListener when clicked, not now, so setListener may come after
        // inflation as long as it comes before the first click.
        mChannel.setOnClickListener(view -> mListener.onShortsAction(R.id.action_channel));
        mSubscribe.setOnClickListener(view -> {
            mListener.onShortsAction(R.id.action_subscribe);
            // Re-reads the subscribed state after 500 ms rather than at once, so the row is
            // refreshed once the host has applied the change.
            postDelayed(this::refreshActions, 500);
        });

        // The call order sets the left-to-right order of buttons in mActions. The more button is
        // last and gets no Integer tag, so refreshActions skips it.
        addAction(R.id.action_thumbs_up, R.string.action_like);
        addAction(R.id.action_thumbs_down, R.string.action_dislike);
        addAction(R.id.action_chat, R.string.open_comments);
        addButton(R.drawable.modern_ic_more_vert, R.string.context_menu)
                .setOnClickListener(view -> mListener.onShortsMore());
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * An icon id of 0 keeps the row's current image. The tint is then cleared so the circular
     * avatar loaded by setChannelIcon keeps its own colors.
     */
    public void bind(Video video) {
        mTitle.setText(video.getTitle());
        bindRow(mChannel, 0, video.getAuthor());
        ImageViewCompat.setImageTintList(mChannel.findViewById(R.id.modern_shorts_row_icon), null);
        refreshActions();
    }

    /**
     * A null URL, or a call before onFinishInflate has found the channel row, is ignored.
     */
    public void setChannelIcon(String iconUrl) {
        if (iconUrl == null || mChannel == null) {
            return;
        }
        Glide.with(getContext())
                .load(iconUrl)
                .transform(new CircleCrop())
                .into((ImageView) mChannel.findViewById(R.id.modern_shorts_row_icon));
    }

    /**
     * Without a listener, the subscribe row falls back to the not-subscribed icon and label, and
     * the action icons are left as they are. Each button tagged with an id gets the icon that
     * ModernActionStyle picks for that id and its active flag. A result of 0 leaves the current
     * image.
     */
    public void refreshActions() {
        boolean subscribed = mListener != null && mListener.isShortsActionActive(R.id.action_subscribe);
        bindRow(mSubscribe,
                subscribed ? R.drawable.modern_ic_notifications_filled : R.drawable.modern_ic_add,
                getContext().getString(subscribed ? R.string.subscribed_to_channel : R.string.action_subscribe));
        for (int index = 0; index < mActions.getChildCount(); index++) {
            View child = mActions.getChildAt(index);
            Object tag = child.getTag();
            if (!(tag instanceof Integer) || mListener == null) {
                continue;
            }
            int actionId = (Integer) tag;
            int icon = ModernActionStyle.iconOf(actionId, mListener.isShortsActionActive(actionId));
            if (icon != 0) {
                ((ImageView) child).setImageResource(icon);
            }
        }
    }

    /**
     * Centers mState over the rect. For example, left 100, right 500 and a 48 px state size give
     * leftMargin (100+500-48)/2 = 276. The time label is anchored bottom-start, one margin inside
     * the rect's lower-left corner. Its bottom margin counts from this view's bottom edge, so
     * before the first layout, when the height is 0, only the margin is used.
     */
    public void setVideoRect(int left, int top, int right, int bottom) {
        mVideoRect.set(left, top, right, bottom);
        int spinner = getResources().getDimensionPixelSize(R.dimen.modern_shorts_state_size);
        FrameLayout.LayoutParams params = (LayoutParams) mState.getLayoutParams();
        params.leftMargin = (left + right - spinner) / 2;
        params.topMargin = (top + bottom - spinner) / 2;
        mState.setLayoutParams(params);
        int margin = getResources().getDimensionPixelSize(R.dimen.modern_shorts_time_margin);
        params = (LayoutParams) mTime.getLayoutParams();
        params.gravity = Gravity.BOTTOM | Gravity.START;
        params.leftMargin = left + margin;
        params.bottomMargin = getHeight() > 0 ? margin + getHeight() - bottom : margin;
        mTime.setLayoutParams(params);
        invalidate();
    }

    /**
     * Cancels any pending tick first, so calls from the visibility, attach and key paths never
     * start parallel loops. It returns without reposting when the view is hidden or has no
     * listener, and a later visibility or attach change restarts it.
     */
    private void updatePlaybackState() {
        removeCallbacks(mTick);
        if (mListener == null || !isShown()) {
            return;
        }
        long duration = mListener.getShortsDurationMs();
        long position = Math.max(0, mListener.getShortsPositionMs());
        // Example: position 15000 and duration 60000 give 0.25. A position past the duration
        // clamps to 1, and a duration of 0 or less gives 0.
        float progress = duration > 0 ? Math.min(1, position / (float) duration) : 0;
        boolean playing = mListener.isShortsPlaying();
        // Invalidates only when the fraction changed, so a paused clip is not redrawn on every
        // tick.
        if (progress != mProgress) {
            mProgress = progress;
            invalidate();
        }
        // The state indicator and the time label show only while paused. The label also stays
        // hidden when the duration is 0 or less.
        mState.setVisibility(playing ? GONE : VISIBLE);
        mTime.setVisibility(playing || duration <= 0 ? GONE : VISIBLE);
        if (!playing && duration > 0) {
            mTime.setText(String.format("%s / %s", formatTime(position), formatTime(duration)));
        }
        postDelayed(mTick, TICK_MS);
    }

    /**
     * Minutes are not folded into hours: 3725000 ms is 3725 s, shown as 62:05.
     */
    private static String formatTime(long milliseconds) {
        long seconds = milliseconds / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // isShown depends on this view and all its ancestors, so any visibility change here
        // restarts or stops the tick.
        updatePlaybackState();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updatePlaybackState();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removes the pending tick so it does not run after detach.
        removeCallbacks(mTick);
    }

    public boolean isPanelFocused() {
        return mPanel.hasFocus();
    }

    /**
     * Key-up and other non-down events return true for the same keys the down branch consumes, so
     * their releases are consumed as well. Up and down step between clips, left is swallowed,
     * right moves focus into the panel, and center or enter toggles playback.
     */
    public boolean onVideoKey(KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return isHandledKey(event.getKeyCode());
        }
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP:
                mListener.onShortsPrevious();
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                mListener.onShortsNext();
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Making the title unfocusable keeps later focus searches inside the panel from
                // landing on it.
                mTitle.setFocusable(false);
                mChannel.requestFocus();
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                mListener.onShortsTogglePlayback();
                // Posted, so the indicator and label are read again on the next message-loop turn
                // after the toggle call.
                post(this::updatePlaybackState);
                return true;
            default:
                return false;
        }
    }

    /**
     * Panel navigation is tried first. Then left clears focus when the next view to the left is
     * missing or outside mPanel, and back clears any focus. Everything else returns false, so
     * default focus handling applies.
     */
    public boolean onPanelKey(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && movePanelFocus(event.getKeyCode())) {
            return true;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
            View focused = findFocus();
            View next = focused != null ? focused.focusSearch(View.FOCUS_LEFT) : null;
            if (focused != null && (next == null || !isInside(next, mPanel))) {
                focused.clearFocus();
                return true;
            }
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            View focused = findFocus();
            if (focused != null) {
                focused.clearFocus();
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when the key moved focus or must be swallowed. Up goes from any action button
     * to subscribe and from subscribe to channel, and on channel it is swallowed. Down goes from
     * channel to subscribe and then to the first action button, and inside the action row it is
     * swallowed. Right is swallowed outside the action row and on its last button.
     */
    private boolean movePanelFocus(int keyCode) {
        View focused = findFocus();
        if (focused == null) {
            return false;
        }
        boolean inActions = focused.getParent() == mActions;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                return inActions ? mSubscribe.requestFocus()
                        : (focused == mSubscribe && mChannel.requestFocus()) || focused == mChannel;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (focused == mChannel) {
                    return mSubscribe.requestFocus();
                }
                if (focused == mSubscribe) {
                    return mActions.getChildAt(0).requestFocus();
                }
                return inActions;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return !inActions || focused == mActions.getChildAt(mActions.getChildCount() - 1);
            default:
                return false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getResources().getDimension(R.dimen.modern_shorts_video_radius);
        mBackground.reset();
        mBackground.setFillType(Path.FillType.EVEN_ODD);
        mBackground.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (!mVideoRect.isEmpty()) {
            mBackground.addRoundRect(mVideoRect, radius, radius, Path.Direction.CW);
        }
        canvas.drawPath(mBackground, mBackgroundPaint);

        if (!mVideoRect.isEmpty()) {
            int height = getResources().getDimensionPixelSize(R.dimen.modern_shorts_progress_height);
            mVideoClip.reset();
            mVideoClip.addRoundRect(mVideoRect, radius, radius, Path.Direction.CW);
            canvas.save();
            canvas.clipPath(mVideoClip);
            canvas.drawRect(mVideoRect.left, mVideoRect.bottom - height,
                    mVideoRect.right, mVideoRect.bottom, mTrackPaint);
            canvas.drawRect(mVideoRect.left, mVideoRect.bottom - height,
                    mVideoRect.left + mVideoRect.width() * mProgress, mVideoRect.bottom,
                    mProgressPaint);
            canvas.restore();
        }

        // Children are drawn after onDraw, so they appear above the dim layer.
        super.onDraw(canvas);
    }

    /**
     * Walks up the parent chain until it reaches a parent that is not a View. A view counts as
     * inside itself.
     */
    private static boolean isInside(View view, View ancestor) {
        while (view != null) {
            if (view == ancestor) {
                return true;
            }
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return false;
    }

    /**
     * An iconId of 0 leaves the icon and its tint untouched. Any other id also sets the tint to
     * the pill text colors.
     */
    private void bindRow(View row, int iconId, CharSequence text) {
        ImageView icon = row.findViewById(R.id.modern_shorts_row_icon);
        if (iconId != 0) {
            icon.setImageResource(iconId);
            ImageViewCompat.setImageTintList(icon,
                    ContextCompat.getColorStateList(getContext(), R.color.modern_pill_text));
        }
        ((TextView) row.findViewById(R.id.modern_shorts_row_text)).setText(text);
    }

    /**
     * The id is stored as the tag so refreshActions can find this button and swap its icon.
     */
    private void addAction(int id, int description) {
        View button = addButton(ModernActionStyle.iconOf(id, false), description);
        button.setTag(id);
        button.setOnClickListener(view -> {
            mListener.onShortsAction(id);
            postDelayed(this::refreshActions, 500);
        });
    }

    /**
     * The padding centers the icon: a 48 px button with a 24 px icon gets 12 px on each side. Each
     * button is appended to mActions, so the call order sets the button order.
     */
    private View addButton(int iconId, int description) {
        ImageView button = new ImageView(getContext());
        int size = getResources().getDimensionPixelSize(R.dimen.modern_player_button);
        int padding = (size - getResources().getDimensionPixelSize(R.dimen.modern_player_button_icon)) / 2;
        button.setPadding(padding, padding, padding, padding);
        button.setImageResource(iconId);
        button.setBackgroundResource(R.drawable.modern_player_button_bg_grouped);
        button.setFocusable(true);
        button.setFocusableInTouchMode(true);
        button.setContentDescription(getContext().getString(description));
        ImageViewCompat.setImageTintList(button,
                ContextCompat.getColorStateList(getContext(), R.color.modern_pill_text));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.rightMargin = 2 * getResources().getDimensionPixelSize(R.dimen.modern_player_group_gap);
        mActions.addView(button, params);
        return button;
    }

    private static boolean isHandledKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_UP
                || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
    }
}
