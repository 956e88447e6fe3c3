/*
 * Grid helpers: the number of card columns that fit the screen, a D-pad fix for a shorter last
 * row, and finding the list a new page belongs to.
 */
package com.dortevo.smartyoutubetv2.tv.ui.browse.video;

import android.content.Context;
import android.view.KeyEvent;

import androidx.annotation.DimenRes;
import androidx.leanback.widget.VerticalGridView;

import com.dortevo.smartyoutubetv2.common.app.models.data.VideoGroup;
import com.dortevo.smartyoutubetv2.tv.adapter.VideoGroupObjectAdapter;

import java.util.Map;

public final class GridFragmentHelper {
    public interface Callback {
        void onRelatedAdapter(VideoGroupObjectAdapter adapter);
    }

    private GridFragmentHelper() {
    }

    /** How many cards of this width (plus a small gap) fit across the screen, at least one. */
    public static int getMaxColsNum(Context context, @DimenRes int cardWidthResId) {
        float cardWidth = context.getResources().getDimension(cardWidthResId);
        float gap = 16 * context.getResources().getDisplayMetrics().density;
        float screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        return Math.max(1, (int) ((screenWidth - 2 * gap) / (cardWidth + gap)));
    }

    /** DOWN from a card with nothing below it (the last row is shorter) goes to the last card. */
    public static void enableDownToShorterRow(VerticalGridView gridView, int numColumns) {
        gridView.setOnKeyInterceptListener(event -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN || event.getKeyCode() != KeyEvent.KEYCODE_DPAD_DOWN
                    || gridView.getAdapter() == null) {
                return false;
            }
            int count = gridView.getAdapter().getItemCount();
            int selected = gridView.getSelectedPosition();
            int lastRow = (count - 1) / numColumns;
            if (selected / numColumns < lastRow && selected + numColumns >= count) {
                gridView.setSelectedPositionSmooth(count - 1);
                return true;
            }
            return false;
        });
    }

    /** The list that already shows this group (e.g. its previous page), or null. */
    public static VideoGroupObjectAdapter findRelatedAdapter(Map<Integer, VideoGroupObjectAdapter> adapters,
                                                             VideoGroup group, Callback callback) {
        VideoGroupObjectAdapter adapter = adapters.get(group.getId());

        if (adapter != null) {
            callback.onRelatedAdapter(adapter);
        }

        return adapter;
    }
}
