/*
 * Turns text into a bare QR module grid with zxing and paints it into a square bitmap. Each module
 * is scaled to a whole number of pixels, and the grid is centred so at least one white module
 * surrounds it.
 */
package com.dortevo.smartyoutubetv2.common.utils;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

/**
 * Encodes text into a QR code bitmap.
 */
public final class QrCodeEncoder {
    private static final int MIN_QUIET_ZONE = 1;

    private QrCodeEncoder() {
    }

    /**
     * Encodes {@code text} with the quiet zone disabled — rendering supplies its own
     * margin instead. Returns {@code null} for null, empty or un-encodable input.
     */
    @Nullable
    static BitMatrix encode(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }

        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
        // With zero margin and the zero width and height passed below, the matrix holds one cell
        // per module, so its width is the module count.
        hints.put(EncodeHintType.MARGIN, 0);

        try {
            return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints);
        } catch (WriterException e) {
            // Text the writer rejects, such as text too long for a QR code, yields null just like
            // empty input.
            return null;
        }
    }

    /**
     * Renders {@code text} into a square ARGB_8888 bitmap of {@code size} pixels
     * with at least a {@value #MIN_QUIET_ZONE}-module quiet zone, black modules on white.
     *
     * @return the bitmap, or {@code null} if {@code text} cannot be encoded or
     *         {@code size} cannot fit even a 1px module plus quiet zone
     */
    @Nullable
    public static Bitmap toBitmap(String text, int size) {
        BitMatrix matrix = encode(text);

        if (matrix == null) {
            return null;
        }

        int modules = matrix.getWidth();
        // Whole-pixel scale that leaves room for one quiet module on each side: size 300 with 25
        // modules gives 300 / 27 = 11.
        int scale = size / (modules + 2 * MIN_QUIET_ZONE);

        if (scale < 1) {
            return null;
        }

        // Centres the grid: (300 - 275) / 2 = 12 pixels, at least one module; an odd leftover
        // pixel goes to the right and bottom.
        int margin = (size - modules * scale) / 2;
        int[] pixels = new int[size * size];
        Arrays.fill(pixels, 0xFFFFFFFF); // white quiet zone

        for (int y = 0; y < modules; y++) {
            for (int x = 0; x < modules; x++) {
                if (matrix.get(x, y)) {
                    fillModule(pixels, size, margin + x * scale, margin + y * scale, scale);
                }
            }
        }

        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
    }

    private static void fillModule(int[] pixels, int size, int left, int top, int scale) {
        for (int row = top; row < top + scale; row++) {
            // Row-major index of the module's leftmost pixel in this row.
            int start = row * size + left;
            Arrays.fill(pixels, start, start + scale, 0xFF000000);
        }
    }
}
