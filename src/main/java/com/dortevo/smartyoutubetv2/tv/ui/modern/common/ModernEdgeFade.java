/*
 * Draws a vertical gradient over a RecyclerView's top and bottom edges as an item decoration,
 * running from an opaque colour to fully transparent. attachAll walks a view tree and adds one
 * decoration per RecyclerView. On each frame, onDrawOver measures the visible children against the
 * padded bounds, decides for each edge whether hidden content lies beyond it, and fills a rect
 * with a cached LinearGradient that updateShaders rebuilds only when those bounds change.
 */
package com.dortevo.smartyoutubetv2.tv.ui.modern.common;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dortevo.smartyoutubetv2.tv.R;

/**
 * Fades a {@link RecyclerView}'s content into a colour at its top/bottom edges.
 * The fade is drawn only at ends with content hidden beyond them; at the natural
 * start or end of the list it is skipped.
 */
public class ModernEdgeFade extends RecyclerView.ItemDecoration {
    private final int mColor;   // the fade's target colour.
    private final int mLength;  // the fade extent, device-px.

    /**
     * Cached shaders for the two edges, valid for the bounds whose key is stored in mShaderHeight.
     */
    private LinearGradient mTop;
    private LinearGradient mBottom;
    private final Paint mPaint = new Paint();
    /**
     * Cache key top * 31 + bottom for the current shaders, e.g. top 0 and bottom 1080 give 1080;
     * the initial -1 forces the first build.
     */
    private int mShaderHeight = -1;

    /**
     * A fade drawn over {@link RecyclerView}s: {@code length} is the fade extent in
     * device pixels.
     */
    public ModernEdgeFade(int color, int length) {
        mColor = color;
        mLength = length;
    }

    /**
     * Attaches an edge fade to every {@link RecyclerView} under {@code root}.
     * Idempotent: each RecyclerView is fitted once (tagged).
     *
     * @param value the fade colour.
     * @param side the fade extent in device px.
     */
    public static void attachAll(View root, int value, int side) {
        // A RecyclerView is not descended into, so RecyclerViews nested in its item views are not
        // visited here.
        if (root instanceof RecyclerView) {
            RecyclerView rv = (RecyclerView) root;
            // The tag ensures that repeat calls on the same tree add no second decoration.
            if (rv.getTag(R.id.modern_edge_fade) == null) {
                rv.setTag(R.id.modern_edge_fade, Boolean.TRUE);
                rv.addItemDecoration(new ModernEdgeFade(value, side));
            }
        } else if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                attachAll(group.getChildAt(i), value, side);
            }
        }
    }

    /**
     * Runs after the children are drawn, so the fade lies on top of the items.
     */
    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int childCount = parent.getChildCount();
        RecyclerView.Adapter adapter = parent.getAdapter();

        if (childCount == 0 || adapter == null) {
            return;
        }

        boolean clipToPadding = parent.getClipToPadding();

        // With clipToPadding, items are clipped at the padding, so the fade sits inside it;
        // otherwise it reaches the view's edges.
        int top = clipToPadding ? parent.getPaddingTop() : 0;
        int bottom = parent.getHeight() - (clipToPadding ? parent.getPaddingBottom() : 0);

        View firstChild = parent.getChildAt(0);
        View lastChild = firstChild;

        // Picks the children by position on screen, not by child index, because index order need
        // not follow screen order.
        for (int i = 1; i < childCount; i++) {
            View child = parent.getChildAt(i);

            if (child.getTop() < firstChild.getTop()) {
                firstChild = child;
            }
            if (child.getBottom() > lastChild.getBottom()) {
                lastChild = child;
            }
        }

        // In a reverse-layout list the topmost item is the LAST adapter entry.
        boolean reverseLayout = parent.getLayoutManager() instanceof LinearLayoutManager
                && ((LinearLayoutManager) parent.getLayoutManager()).getReverseLayout();
        int lastAdapterItem = adapter.getItemCount() - 1;
        int topAdapterItem = reverseLayout ? lastAdapterItem : 0;
        int bottomAdapterItem = reverseLayout ? 0 : lastAdapterItem;

        // An edge fades only toward content beyond it, except a slight overflow of less than this
        // quarter-extent reads as 'in place' rather than 'hidden', so no fade is drawn.
        int threshold = mLength / 4;
        // Example with mLength 80 (threshold 20) and top 0: if the first child is the top adapter
        // item and its top is -15, no fade is drawn; at -30, or if that child is any other item,
        // the fade is drawn.
        boolean drawTop = !(firstChild.getTop() >= top - threshold
                && parent.getChildAdapterPosition(firstChild) == topAdapterItem);

        // fades bottom when the last item is not shown or overflows past the threshold
        boolean drawBottom = lastChild.getBottom() > bottom + threshold
                || parent.getChildAdapterPosition(lastChild) != bottomAdapterItem;

        // Keyed by top/bottom bounds: unchanged bounds reuse the cached shaders.
        updateShaders(top, bottom);

        if (drawTop) {
            mPaint.setShader(mTop);
            // Both rects span the full width, and the gradients vary only along y, so a width
            // change needs no new shader.
            canvas.drawRect(0, top, parent.getWidth(), top + mLength, mPaint);
        }

        if (drawBottom) {
            mPaint.setShader(mBottom);
            canvas.drawRect(0, bottom - mLength, parent.getWidth(), bottom, mPaint);
        }
    }

    private void updateShaders(int top, int bottom) {
        if (mShaderHeight == top * 31 + bottom) {
            return;
        }

        mShaderHeight = top * 31 + bottom;

        // Same RGB as mColor at zero alpha, so the gradient changes only opacity.
        int trans = Color.argb(0, Color.red(mColor), Color.green(mColor), Color.blue(mColor));

        // Top is opaque at the edge and clear mLength below it; bottom mirrors this. CLAMP holds
        // the end colours outside that range.
        mTop = new LinearGradient(0, top, 0, top + mLength, mColor, trans, Shader.TileMode.CLAMP);
        mBottom = new LinearGradient(0, bottom - mLength, 0, bottom, trans, mColor, Shader.TileMode.CLAMP);
    }
}
