/*
 * Styles ProgressBars as the modern indeterminate spinner. create builds one with the large
 * platform style and passes it to apply, which swaps in the large-style drawable, tints it with
 * the primary text colour and sizes it from a dimension resource.
 */
package com.dortevo.smartyoutubetv2.tv.ui.modern.common;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.dortevo.smartyoutubetv2.tv.R;

/**
 * Applies the modern spinner treatment to a {@link android.widget.ProgressBar}:
 * the {@code progressBarStyleLarge} indeterminate drawable, tinted with the primary
 * text colour and sized to {@code modern_spinner_size}.
 */
public final class ModernSpinner {

    private ModernSpinner() {
    }

    /**
     * Creates a spinner already styled for the modern screens.
     */
    public static ProgressBar create(Context context) {
        ProgressBar spinner = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        apply(spinner);
        return spinner;
    }

    /**
     * Styles {@code spinner} in place.
     */
    public static void apply(ProgressBar spinner) {
        Context context = spinner.getContext();
        // A throwaway ProgressBar of the large style supplies the drawable, so a spinner inflated
        // with any other style still gets the large one.
        ProgressBar ref = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        spinner.setIndeterminateDrawable(ref.getIndeterminateDrawable());
        spinner.setIndeterminateTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.modern_text_primary)));
        int size = context.getResources().getDimensionPixelSize(R.dimen.modern_spinner_size);
        ViewGroup.LayoutParams lp = spinner.getLayoutParams();
        // Setting the layout params again makes the view request a new layout at the new size.
        if (lp != null) {
            lp.width = size;
            lp.height = size;
            spinner.setLayoutParams(lp);
        } else {
            // No layout params yet: fall back to minimum sizes.
            spinner.setMinimumWidth(size);
            spinner.setMinimumHeight(size);
        }
    }
}
