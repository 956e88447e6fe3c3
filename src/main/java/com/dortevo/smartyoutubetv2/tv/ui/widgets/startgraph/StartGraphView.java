/*
 * Draws a timeline of one VideoStart on a Canvas. It shows a title, a time axis with grid lines,
 * and one row per stage holding its name, a colored bar or a mark line, a number and an optional
 * detail, followed by an optional "more" line and a wrapping color legend. setStart computes
 * everything layout depends on (rows, time span, column widths, title, legend line count) and then
 * asks for layout and a redraw. onMeasure and onDraw only read those fields. The view's width
 * comes from its columns, not from the parent's measure spec.
 */
package com.dortevo.smartyoutubetv2.tv.ui.widgets.startgraph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.dortevo.smartyoutubetv2.common.diagnostics.StartGraphText;
import com.dortevo.smartyoutubetv2.common.diagnostics.VideoStart;
import com.dortevo.smartyoutubetv2.tv.R;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Canvas-drawn timeline of a {@link VideoStart}. All sizes are fixed in sp and converted to px
 * at the current scale.
 */
public class StartGraphView extends View {
    /**
     * Sizes are in sp and are multiplied by mSp at each use; BAR_AREA_SP keeps the timeline area
     * at one fixed width whatever the stage count or span.
     */
    private static final float PADDING_SP = 8;
    private static final float TITLE_SP = 12;
    private static final float TEXT_SP = 11;
    private static final float AXIS_SP = 10;
    private static final float ROW_SP = 15;
    private static final float BAR_HEIGHT_SP = 8;
    private static final float BAR_AREA_SP = 220;
    private static final float BAR_RADIUS_SP = 2;
    private static final float MAX_LABEL_SP = 120;
    private static final float MAX_DETAIL_SP = 90;
    private static final float INDENT_SP = 8;
    private static final float GAP_SP = 6;
    private static final float SWATCH_SP = 8;
    private static final float MIN_TICK_SP = 34;
    private static final float MIN_BAR_SP = 2;
    /**
     * Only the first MAX_ROWS stages get rows; the rest are summed up in the mMore line.
     */
    private static final int MAX_ROWS = 24;

    private final TextPaint mTitlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mSecondaryPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mAxisPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mGridPaint = new Paint();
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mMarkPaint = new Paint();
    private final RectF mRect = new RectF();
    /**
     * Pixels per sp, read once in the constructor, so every size uses the scale in effect at that
     * time.
     */
    private final float mSp;

    /**
     * MARK gets a color but no legend label; mLegend never holds MARK, so drawLegend never looks
     * up a label that is missing.
     */
    private final Map<VideoStart.Category, Integer> mColors = new EnumMap<>(VideoStart.Category.class);
    private final Map<VideoStart.Category, String> mLegendLabels = new EnumMap<>(VideoStart.Category.class);
    private final List<VideoStart.Stage> mRows = new ArrayList<>();
    private final List<VideoStart.Category> mLegend = new ArrayList<>();
    private VideoStart mStart;
    private String mTitle;
    private String mMore;
    /**
     * Milliseconds mapped to the full bar width; it is at least 1, so the divisions in onDraw and
     * drawRow never divide by zero.
     */
    private long mSpanMs;
    /**
     * Pixel column widths; label and detail widths are capped, and a detail width of 0 drops the
     * detail column from the content width.
     */
    private float mLabelWidth;
    private float mValueWidth;
    private float mDetailWidth;
    /**
     * Stored so onMeasure can reserve one row per legend line before anything is drawn.
     */
    private int mLegendLines;

    public StartGraphView(Context context) {
        this(context, null);
    }

    public StartGraphView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StartGraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // All content is drawn in onDraw, so drawing must stay enabled.
        setWillNotDraw(false);

        mSp = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 1, getResources().getDisplayMetrics());

        int text = ContextCompat.getColor(context, R.color.start_graph_text);
        int secondary = ContextCompat.getColor(context, R.color.start_graph_text_secondary);

        mTitlePaint.setColor(text);
        mTitlePaint.setTextSize(TITLE_SP * mSp);
        mTitlePaint.setTypeface(Typeface.DEFAULT_BOLD);

        mTextPaint.setColor(text);
        mTextPaint.setTextSize(TEXT_SP * mSp);

        mSecondaryPaint.setColor(secondary);
        mSecondaryPaint.setTextSize(TEXT_SP * mSp);

        mAxisPaint.setColor(secondary);
        mAxisPaint.setTextSize(AXIS_SP * mSp);

        mGridPaint.setColor(ContextCompat.getColor(context, R.color.start_graph_grid));
        // At least 1 px, so grid lines still show when one sp is under a pixel.
        mGridPaint.setStrokeWidth(Math.max(1, mSp));

        mMarkPaint.setColor(text);
        mMarkPaint.setStrokeWidth(2 * mSp);

        putCategory(VideoStart.Category.APP, R.color.start_graph_app, R.string.start_graph_legend_app);
        putCategory(VideoStart.Category.WAIT, R.color.start_graph_wait, R.string.start_graph_legend_wait);
        putCategory(VideoStart.Category.FORMATS, R.color.start_graph_formats, R.string.start_graph_legend_formats);
        putCategory(VideoStart.Category.NETWORK, R.color.start_graph_network, R.string.start_graph_legend_network);
        putCategory(VideoStart.Category.POTOKEN, R.color.start_graph_potoken, R.string.start_graph_legend_potoken);
        putCategory(VideoStart.Category.PLAYER_JS, R.color.start_graph_player_js, R.string.start_graph_legend_player_js);
        putCategory(VideoStart.Category.BUFFER, R.color.start_graph_buffer, R.string.start_graph_legend_buffer);
        putCategory(VideoStart.Category.DECODER, R.color.start_graph_decoder, R.string.start_graph_legend_decoder);
        putCategory(VideoStart.Category.MODE_SWITCH, R.color.start_graph_mode_switch, R.string.start_graph_legend_mode_switch);
        mColors.put(VideoStart.Category.MARK, text);
    }

    /**
     * A null start hides the view and clears its rows, and onMeasure then reports 0 by 0.
     * Otherwise every cached layout value is rebuilt from the new start.
     */
    public void setStart(VideoStart start) {
        mStart = start;
        mRows.clear();
        mLegend.clear();

        if (start == null) {
            setVisibility(GONE);
            return;
        }

        List<VideoStart.Stage> stages = start.stages;
        // With 30 stages, 24 rows are kept and more is 6; with 24 or fewer, mMore is null.
        mRows.addAll(stages.subList(0, Math.min(MAX_ROWS, stages.size())));
        int more = stages.size() - mRows.size();
        mMore = more > 0 ? getResources().getQuantityString(R.plurals.start_graph_more, more, more) : null;

        // The span starts at totalMs and grows to the latest endMs of all stages, hidden ones
        // included; a totalMs of 0 with no stages gives a span of 1.
        mSpanMs = Math.max(1, start.totalMs);
        mLabelWidth = 0;
        mDetailWidth = 0;

        for (VideoStart.Stage stage : stages) {
            mSpanMs = Math.max(mSpanMs, stage.endMs);
        }

        for (VideoStart.Stage stage : mRows) {
            // Width includes the indent: a stage at depth 2 adds 16 sp to its text width. Nested
            // names are drawn with mSecondaryPaint, which has the same text size.
            mLabelWidth = Math.max(mLabelWidth, stage.depth * INDENT_SP * mSp + mTextPaint.measureText(stage.name));
            if (stage.detail != null) {
                mDetailWidth = Math.max(mDetailWidth, mSecondaryPaint.measureText(stage.detail));
            }
            VideoStart.Category category = stage.getCategory();
            if (category != VideoStart.Category.MARK && !mLegend.contains(category)) {
                mLegend.add(category);
            }
        }

        // Longer names and details are cut with an ellipsis when drawn.
        mLabelWidth = Math.min(mLabelWidth, MAX_LABEL_SP * mSp);
        mDetailWidth = Math.min(mDetailWidth, MAX_DETAIL_SP * mSp);
        // Values are right-aligned in a column five digits wide; a longer value starts further
        // left.
        mValueWidth = mTextPaint.measureText("00000");

        int titleRes;
        if (start.isPlayed()) {
            titleRes = R.string.start_graph_title;
        } else if ("waiting".equals(start.outcome)) {
            titleRes = R.string.start_graph_title_waiting;
        } else {
            titleRes = R.string.start_graph_title_never;
        }
        mTitle = getResources().getString(titleRes, start.totalMs, start.describe());

        // Counted at the same width drawLegend wraps at, so the reserved lines match the drawn
        // ones.
        mLegendLines = countLegendLines(getContentWidth());
        setVisibility(VISIBLE);
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mStart == null) {
            setMeasuredDimension(0, 0);
            return;
        }

        // Padding above and below, then a title row, an axis row, the stage rows, the optional
        // more row and the legend lines. With 10 rows and 2 legend lines that is 16 + 15 × 14 =
        // 226 sp.
        float rows = mRows.size() + (mMore != null ? 1 : 0);
        float height = 2 * PADDING_SP * mSp + ROW_SP * mSp * (rows + 2 + mLegendLines);
        setMeasuredDimension(
                (int) Math.ceil(getContentWidth() + 2 * PADDING_SP * mSp), (int) Math.ceil(height)
        );
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mStart == null) {
            return;
        }

        float pad = PADDING_SP * mSp;
        float row = ROW_SP * mSp;
        // The label column starts at the padding, and the bars start one gap after it.
        float barLeft = mLabelWidth + pad + GAP_SP * mSp;
        float barWidth = BAR_AREA_SP * mSp;
        // The right edge that values align to; the detail column starts one gap after it.
        float valueRight = barLeft + barWidth + GAP_SP * mSp + mValueWidth;

        canvas.drawText(
                TextUtils.ellipsize(mTitle, mTitlePaint, getContentWidth(), TextUtils.TruncateAt.END).toString(),
                pad, baseline(pad, row, mTitlePaint), mTitlePaint
        );

        // The title takes the first row, the axis labels the second, and the stage rows follow.
        float axisTop = pad + row;
        float top = axisTop + row;
        float bottom = top + mRows.size() * row;

        // Grid lines with time labels along the axis row
        long step = StartGraphText.getTickStepMs(mSpanMs, (int) BAR_AREA_SP, (int) MIN_TICK_SP);
        for (long tick = 0; tick <= mSpanMs; tick += step) {
            // With a 2000 ms span and a 220 sp bar area, the 500 ms tick sits 55 sp right of
            // barLeft. Grid lines run only through the stage rows.
            float x = barLeft + tick * barWidth / mSpanMs;
            canvas.drawLine(x, top, x, bottom, mGridPaint);
            canvas.drawText(
                    StartGraphText.formatTick(tick), x, baseline(axisTop, row, mAxisPaint), mAxisPaint
            );
        }

        for (VideoStart.Stage stage : mRows) {
            drawRow(canvas, stage, pad, top, barLeft, barWidth, valueRight);
            top += row;
        }

        if (mMore != null) {
            canvas.drawText(mMore, pad, baseline(top, row, mSecondaryPaint), mSecondaryPaint);
            top += row;
        }

        drawLegend(canvas, pad, top);
    }

    private void drawRow(
            Canvas canvas, VideoStart.Stage stage, float left, float top, float barLeft, float barWidth, float valueRight
    ) {
        float row = ROW_SP * mSp;
        float indent = stage.depth * INDENT_SP * mSp;
        float textBaseline = baseline(top, row, mTextPaint);

        // Nested stages (depth above 0) use the secondary paint, and their text width shrinks by
        // the indent, never below 0.
        canvas.drawText(
                TextUtils.ellipsize(
                        stage.name, stage.depth == 0 ? mTextPaint : mSecondaryPaint,
                        Math.max(0, mLabelWidth - indent), TextUtils.TruncateAt.END
                ).toString(),
                left + indent, textBaseline,
                stage.depth == 0 ? mTextPaint : mSecondaryPaint
        );

        boolean mark = stage.getCategory() == VideoStart.Category.MARK;
        // Marks are drawn as a thin vertical line at startMs, inset 2 sp from the top and bottom
        // of the row.
        float x = barLeft + stage.startMs * barWidth / mSpanMs;
        if (mark) {
            canvas.drawLine(x, top + 2 * mSp, x, top + row - 2 * mSp, mMarkPaint);
        } else {
            // Minimum bar width keeps very short stages visible
            float right = Math.max(x + MIN_BAR_SP * mSp, barLeft + stage.endMs * barWidth / mSpanMs);
            // The bar is centered in the row: 15 sp minus 8 sp leaves 3.5 sp above it.
            float barTop = top + (row - BAR_HEIGHT_SP * mSp) / 2;
            mRect.set(x, barTop, right, barTop + BAR_HEIGHT_SP * mSp);
            // Depends on the stage's category having a color registered in the constructor.
            mBarPaint.setColor(mColors.get(stage.getCategory()));
            canvas.drawRoundRect(mRect, BAR_RADIUS_SP * mSp, BAR_RADIUS_SP * mSp, mBarPaint);
        }

        // Marks show their start time and bars show their duration.
        String value = String.valueOf(mark ? stage.startMs : stage.getDurationMs());
        canvas.drawText(
                value, valueRight - mTextPaint.measureText(value), textBaseline, mTextPaint
        );

        if (stage.detail != null) {
            canvas.drawText(
                    TextUtils.ellipsize(stage.detail, mSecondaryPaint, mDetailWidth, TextUtils.TruncateAt.END).toString(),
                    valueRight + GAP_SP * mSp, textBaseline, mSecondaryPaint
            );
        }
    }

    /**
     * Items are laid out left to right and move to a new row when the next one would pass the
     * content's right edge; the first item on a line never wraps, even when it is too wide. The
     * wrapping must match countLegendLines, or the drawn legend will not fit the measured height.
     */
    private void drawLegend(Canvas canvas, float left, float top) {
        float row = ROW_SP * mSp;
        float swatch = SWATCH_SP * mSp;
        float right = left + getContentWidth();
        float x = left;

        for (VideoStart.Category category : mLegend) {
            String label = mLegendLabels.get(category);
            // Each item is half a gap, the swatch, the label, then two gaps before the next item.
            float width = GAP_SP * mSp / 2 + swatch + mSecondaryPaint.measureText(label) + 2 * GAP_SP * mSp;
            if (x > left && x + width > right) {
                top += row;
                x = left;
            }

            float swatchTop = (row - swatch) / 2 + top;
            mRect.set(x, swatchTop, x + swatch, swatchTop + swatch);
            mBarPaint.setColor(mColors.get(category));
            canvas.drawRoundRect(mRect, BAR_RADIUS_SP * mSp, BAR_RADIUS_SP * mSp, mBarPaint);
            canvas.drawText(
                    label, x + swatch + GAP_SP * mSp / 2, baseline(top, row, mSecondaryPaint), mSecondaryPaint
            );
            x += width;
        }
    }

    /**
     * Follows the same width and wrap rule as drawLegend, starting from x = 0 instead of the
     * padding.
     */
    private int countLegendLines(float maxLineWidth) {
        if (mLegend.isEmpty()) {
            return 0;
        }

        float swatch = SWATCH_SP * mSp;
        int lines = 1;
        float x = 0;

        for (VideoStart.Category category : mLegend) {
            float width = GAP_SP * mSp / 2 + swatch +
                    mSecondaryPaint.measureText(mLegendLabels.get(category)) + 2 * GAP_SP * mSp;
            if (x > 0 && x + width > maxLineWidth) {
                lines++;
                x = 0;
            }
            x += width;
        }

        return lines;
    }

    /**
     * Label column, gap, bar area, gap and value column, plus a gap and the detail column only
     * when some stage has a detail.
     */
    private float getContentWidth() {
        float width = mLabelWidth + GAP_SP * mSp + BAR_AREA_SP * mSp + GAP_SP * mSp + mValueWidth;
        return mDetailWidth > 0 ? width + GAP_SP * mSp + mDetailWidth : width;
    }

    /**
     * Ascent is negative, so this puts the text's ascent-to-descent box in the vertical middle of
     * a row that starts at top.
     */
    private static float baseline(float top, float height, Paint paint) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        return top + (height - metrics.descent - metrics.ascent) / 2;
    }

    /**
     * Resolves a category's color and legend text once, so drawing does no resource lookups.
     */
    private void putCategory(VideoStart.Category category, int color, int label) {
        mColors.put(category, ContextCompat.getColor(getContext(), color));
        mLegendLabels.put(category, getResources().getString(label));
    }
}
