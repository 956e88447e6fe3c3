/*
 * Converts dimension resources into pixel tile sizes and grid column counts. Sizes pass through
 * scale, which applies the user grid scale and, only in hybrid style, also a row card ratio. In
 * hybrid style, shorts tiles skip that ratio and use the shorts card resources instead. The column
 * helpers are plain integer math on pixel widths, so nearestColumns and fill can be combined to
 * choose a count and then a tile width that spans the space exactly.
 */
package com.dortevo.smartyoutubetv2.tv.ui.modern.common;

import android.content.Context;
import android.content.res.Resources;

import com.dortevo.smartyoutubetv2.common.prefs.MainUIData;
import com.dortevo.smartyoutubetv2.tv.R;

/**
 * Shared sizing helpers for the modern card grids.
 *
 * Tile dimensions are scaled with {@link #scale(Context)}.
 */
public final class ModernTiles {
    private ModernTiles() {
    }

    /** Factor applied to card/tile dimensions: user grid scale, times the row card ratio in hybrid style. */
    public static float scale(Context context) {
        float scale = videoGridScale(context);
        if (!ModernStyle.isHybrid()) {
            return scale;
        }

        Resources resources = context.getResources();
        // This ratio makes hybrid tiles follow the card width resource, not the modern tile
        // resource.
        float rowScale = resources.getDimension(R.dimen.card_width)
                / resources.getDimension(R.dimen.modern_tile_width_row);
        return scale * rowScale;
    }

    /** A card/tile dimension resolved through {@link #scale(Context)}. */
    public static int size(Context context, int resId) {
        // The pixel size is multiplied first and rounded last, so fractional scales round to the
        // nearest pixel.
        return Math.round(context.getResources().getDimensionPixelSize(resId) * scale(context));
    }

    /** In hybrid style, shorts tiles use the shorts card size with the user grid scale. */
    public static int shortsWidth(Context context) {
        return shortsSize(context, R.dimen.shorts_card_width, R.dimen.modern_shorts_tile_width);
    }

    public static int shortsHeight(Context context) {
        return shortsSize(context, R.dimen.shorts_card_height, R.dimen.modern_shorts_tile_height);
    }

    private static int shortsSize(Context context, int resId, int fallbackResId) {
        if (!ModernStyle.isHybrid()) {
            return size(context, fallbackResId);
        }

        return Math.round(context.getResources().getDimensionPixelSize(resId) * videoGridScale(context));
    }

    private static float videoGridScale(Context context) {
        float scale = MainUIData.instance(context).getVideoGridScale();
        // A non-positive stored scale falls back to 1, so sizes never collapse to zero.
        return scale > 0 ? scale : 1f;
    }

    /** How many {@code tile}+{@code gap}-wide columns fit in {@code available} (at least 1). */
    public static int columns(int available, int tile, int gap) {
        // Adding one gap accounts for the last column having no trailing gap, and the division
        // floors: 1000 available, tile 200, gap 20 gives 1020/220 = 4.
        return Math.max(1, (available + gap) / (tile + gap));
    }

    /** Column count whose width best fills {@code available} (at least 1). */
    public static int nearestColumns(int available, int tile, int gap) {
        // This rounds instead of flooring: 1020/220 = 4.64 gives 5 columns.
        return Math.max(1, Math.round((available + gap) / (float) (tile + gap)));
    }

    /** Tile width that makes {@code columns} columns span {@code available} exactly. */
    public static int fill(int available, int columns, int gap) {
        // Example: 1000 available, 5 columns, gap 20 gives (1000 - 80) / 5 = 184.
        return (available - (columns - 1) * gap) / columns;
    }
}
