/*
 * Builds a horizontal strip of account tiles from an Account list, always followed by one
 * add-account tile, next to a separate guest view. Clicks on avatars, settings bubbles, the add
 * tile and the guest view all go to the single Listener, which the lambdas call without a null
 * check, so it must be set before any click. Focus changes on a tile recolor its name, show or
 * hide its settings bubble and invalidate this view. dispatchDraw then paints every tile's focus
 * ring above the children, shifted by the strip's scroll offset. setAccounts relies on the views
 * found in onFinishInflate.
 */
package com.dortevo.smartyoutubetv2.tv.ui.modern.browse;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.FocusFinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.dortevo.mediaserviceinterfaces.oauth.Account;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.ui.modern.widgets.ModernRingFrame;

import java.util.List;

/**
 * Row of account tiles: circular avatar + name + a settings bubble that
 * appears only when the tile is focused.
 */
public class ModernAccountPickerView extends FrameLayout {
    /**
     * onAccountSelected receives null when the guest view is clicked.
     */
    public interface Listener {
        void onAccountSelected(Account account);
        void onAccountSettings();
        void onAddAccount();
    }

    private HorizontalScrollView mScroll;
    private LinearLayout mAccounts;
    private View mGuest;
    private Listener mListener;
    /**
     * The ring's inset plus its width, in pixels: how far a ring can reach beyond the scroll strip
     * above and below, used to widen the clip in dispatchDraw.
     */
    private float mRingExtent;

    public ModernAccountPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ViewGroups start with the will-not-draw flag set; clearing it marks this view as one
        // that draws its own content, here the rings in dispatchDraw.
        setWillNotDraw(false);
    }

    /**
     * attachToRoot is false, so the caller must add the returned view itself; the layout's root
     * must be this class or the cast throws.
     */
    public static ModernAccountPickerView inflate(ViewGroup parent) {
        return (ModernAccountPickerView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.modern_account_picker, parent, false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mScroll = findViewById(R.id.modern_picker_scroll);
        // Rings are drawn by this view, so redraw as the strip scrolls.
        mScroll.setOnScrollChangeListener((v, x, y, ox, oy) -> invalidate());
        mAccounts = findViewById(R.id.modern_picker_accounts);
        mRingExtent = getResources().getDimension(R.dimen.modern_focus_ring_inset)
                + getResources().getDimension(R.dimen.modern_focus_ring_width);
        mGuest = findViewById(R.id.modern_picker_guest);
        mGuest.setOnClickListener(v -> mListener.onAccountSelected(null));
    }

    /**
     * FocusFinder searches with this view as root, so D-pad moves never leave the picker; at an
     * edge the currently focused view is returned and focus stays put.
     */
    @Override
    public View focusSearch(View focused, int direction) {
        // Search only within the picker; keep focus when nothing is found.
        View next = FocusFinder.getInstance().findNextFocus(this, focused, direction);
        return next != null ? next : focused;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Rebuilds every tile. Focus goes to the last account flagged selected, else the first
     * account, else the add tile. Example: for A, B (selected), C, current becomes A's frame on
     * the first pass and B's on the second, and C leaves it at B.
     */
    public void setAccounts(List<Account> accounts) {
        mAccounts.removeAllViews();
        int gap = getResources().getDimensionPixelSize(R.dimen.modern_picker_gap);
        View current = null;
        if (accounts != null) {
            for (Account account : accounts) {
                View tile = addTile(gap);
                bindAccount(tile, account);
                if (current == null || account.isSelected()) {
                    current = tile.findViewById(R.id.modern_account_avatar_frame);
                }
            }
        }
        // The add tile is appended even when accounts is null or empty, so there is always at
        // least one focus target.
        View add = addTile(gap);
        bindAdd(add);

        final View focusTarget = current != null
                ? current : add.findViewById(R.id.modern_account_avatar_frame);
        focusTarget.requestFocus();
        // Re-assert focus once after the pending layout pass.
        post(() -> { if (!focusTarget.hasFocus()) focusTarget.requestFocus(); });
    }

    private View addTile(int gap) {
        View tile = LayoutInflater.from(getContext())
                .inflate(R.layout.modern_account_tile, mAccounts, false);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tile.getLayoutParams();
        // The gap goes only between tiles, so the first tile gets no start margin.
        if (mAccounts.getChildCount() > 0) {
            lp.setMarginStart(gap);
        }
        mAccounts.addView(tile, lp);
        return tile;
    }

    private void bindAccount(View tile, Account account) {
        ModernRingFrame frame = tile.findViewById(R.id.modern_account_avatar_frame);
        ImageView avatar = tile.findViewById(R.id.modern_account_avatar);
        TextView name = tile.findViewById(R.id.modern_account_name);
        TextView handle = tile.findViewById(R.id.modern_account_handle);
        View settings = tile.findViewById(R.id.modern_account_settings);
        // The email stands in when there is no name; the handle line below shows the email only
        // when a name exists, so it never appears twice.
        name.setText(account.getName() != null ? account.getName() : account.getEmail());
        handle.setText(account.getName() != null ? account.getEmail() : null);
        handle.setVisibility(handle.getText().length() > 0 ? VISIBLE : GONE);

        Glide.with(getContext()).load(account.getAvatarImageUrl())
                .transform(new CircleCrop())
                .into(avatar);

        frame.setOnClickListener(v -> mListener.onAccountSelected(account));
        settings.setOnClickListener(v -> mListener.onAccountSettings());

        // One listener serves both the avatar frame and the settings bubble, so moving focus
        // between them refreshes the same tile.
        OnFocusChangeListener focusListener = (v, hasFocus) -> updateTile(tile);
        frame.setExtraFocusListener(focusListener);
        settings.setOnFocusChangeListener(focusListener);
        // Sets the initial unfocused look: secondary name color and a hidden bubble.
        updateTile(tile);
    }

    private void bindAdd(View tile) {
        ModernRingFrame frame = tile.findViewById(R.id.modern_account_avatar_frame);
        View addIcon = tile.findViewById(R.id.modern_account_add);
        addIcon.setVisibility(VISIBLE);
        ((TextView) tile.findViewById(R.id.modern_account_name)).setText(R.string.modern_add_account);
        tile.findViewById(R.id.modern_account_handle).setVisibility(GONE);
        // GONE marks the bubble as unavailable on this tile, and updateTile leaves GONE views
        // untouched, so it never appears here.
        tile.findViewById(R.id.modern_account_settings).setVisibility(GONE);

        frame.setOnClickListener(v -> mListener.onAddAccount());
        frame.setExtraFocusListener((v, hasFocus) -> updateTile(tile));
        updateTile(tile);
    }

    private void updateTile(View tile) {
        View frame = tile.findViewById(R.id.modern_account_avatar_frame);
        View settings = tile.findViewById(R.id.modern_account_settings);
        // Focus on the bubble still counts as the tile being focused, so the bubble stays visible
        // while the user moves onto it.
        boolean focused = frame.hasFocus() || settings.hasFocus();
        ((TextView) tile.findViewById(R.id.modern_account_name)).setTextColor(
                ContextCompat.getColor(getContext(), focused
                        ? R.color.modern_text_primary : R.color.modern_text_secondary));
        if (settings.getVisibility() != GONE) {
            // INVISIBLE keeps the bubble's space in the layout, and GONE remains reserved for
            // tiles that have no bubble.
            settings.setVisibility(focused ? VISIBLE : INVISIBLE);
        }
        // Rings are drawn in dispatchDraw, so repaint on focus changes.
        mAccounts.invalidate();
        invalidate();
    }

    /**
     * Draws each tile's focus ring in this view's coordinates, clipped to
     * the scroll strip extended vertically by the ring's extent.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children draw first, so the rings land on top of them.
        super.dispatchDraw(canvas);
        canvas.save();
        // Horizontally limited to the strip, so rings of tiles scrolled out of view are cut off.
        // Vertically extended by mRingExtent, so rings around avatars at the strip's edges stay
        // whole.
        canvas.clipRect(mScroll.getLeft(),
                mScroll.getTop() - mRingExtent,
                mScroll.getRight(),
                mScroll.getBottom() + mRingExtent);
        for (int i = 0; i < mAccounts.getChildCount(); i++) {
            ViewGroup tile = (ViewGroup) mAccounts.getChildAt(i);
            ModernRingFrame frame = tile.findViewById(R.id.modern_account_avatar_frame);
            canvas.save();
            // Maps the tile's origin into this view's coordinates. Example: strip left 40, scrollX
            // 100, list left 0, tile left 300 gives x = 240.
            canvas.translate(
                    mScroll.getLeft() - mScroll.getScrollX() + mAccounts.getLeft() + tile.getLeft(),
                    mScroll.getTop() + mAccounts.getTop() + tile.getTop());
            frame.drawRing(canvas);
            canvas.restore();
        }
        canvas.restore();
    }
}
