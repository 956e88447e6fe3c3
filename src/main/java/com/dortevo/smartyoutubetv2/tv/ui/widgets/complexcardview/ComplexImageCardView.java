/*
 * The classic video card: leanback's image card whose image and texts can be hidden while the
 * card waits for its row's other images (CardHold).
 */
package com.dortevo.smartyoutubetv2.tv.ui.widgets.complexcardview;

import android.content.Context;

import androidx.leanback.widget.ImageCardView;

public class ComplexImageCardView extends ImageCardView {
    public ComplexImageCardView(Context context) {
        super(context);
    }

    /** Hides the image and the texts but keeps the card's place and focus. */
    public void setContentHidden(boolean hidden) {
        float alpha = hidden ? 0 : 1;
        getMainImageView().setAlpha(alpha);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setAlpha(alpha);
        }
    }
}
