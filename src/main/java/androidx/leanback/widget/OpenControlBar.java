package androidx.leanback.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Opens leanback's package-private control bar to the app's subclasses: ControlBarPresenter looks its bar up by id
 * and casts it to that class, so a restyled bar must be one.
 */
public class OpenControlBar extends ControlBar {
    public OpenControlBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OpenControlBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
