package com.dortevo.smartyoutubetv2.tv.ui.mod.leanback.playerglue.tooltips;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Action;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;

import com.dortevo.smartyoutubetv2.tv.R;

/**
 * Presents the player's control buttons from the given layouts (views {@code button}, {@code icon} and
 * {@code label}). The label is the button's tooltip: it shows while the button has focus. In the first row the
 * primary layout serves every action, else primary and secondary layouts serve their own rows.
 */
public class ControlButtonPresenterSelector extends PresenterSelector {
    private final boolean mFirstRow;
    private final Presenter mPrimaryPresenter;
    private final Presenter mSecondaryPresenter;
    private final Presenter[] mPresenters;

    public ControlButtonPresenterSelector(boolean firstRow, int primaryLayout, int secondaryLayout) {
        mFirstRow = firstRow;
        mPrimaryPresenter = new ControlButtonPresenter(primaryLayout);
        mSecondaryPresenter = new ControlButtonPresenter(secondaryLayout);
        mPresenters = new Presenter[] {mPrimaryPresenter, mSecondaryPresenter};
    }

    public Presenter getPrimaryPresenter() {
        return mPrimaryPresenter;
    }

    public Presenter getSecondaryPresenter() {
        return mFirstRow ? mPrimaryPresenter : mSecondaryPresenter;
    }

    @Override
    public Presenter getPresenter(Object item) {
        return mPrimaryPresenter;
    }

    @Override
    public Presenter[] getPresenters() {
        return mPresenters;
    }

    public static class ControlButtonPresenter extends Presenter {
        private final int mLayoutResourceId;

        public ControlButtonPresenter(int layoutResourceId) {
            mLayoutResourceId = layoutResourceId;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutResourceId, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder vh, Object item) {
            Action action = (Action) item;
            ImageView icon = vh.view.findViewById(R.id.icon);
            TextView label = vh.view.findViewById(R.id.label);
            View button = vh.view.findViewById(R.id.button);
            if (icon != null) {
                icon.setImageDrawable(action.getIcon());
            }
            CharSequence text = action.getLabel1() != null && action.getLabel1().length() > 0 ? action.getLabel1() : action.getLabel2();
            if (label != null) {
                label.setText(text);
                label.setVisibility(View.INVISIBLE);
            }
            if (button != null) {
                button.setContentDescription(text);
                button.setOnFocusChangeListener((v, hasFocus) -> {
                    if (label != null) {
                        label.setVisibility(hasFocus && label.getText().length() > 0 ? View.VISIBLE : View.INVISIBLE);
                    }
                });
            }
        }

        @Override
        public void onUnbindViewHolder(ViewHolder vh) {
            ImageView icon = vh.view.findViewById(R.id.icon);
            View button = vh.view.findViewById(R.id.button);
            if (icon != null) {
                icon.setImageDrawable(null);
            }
            if (button != null) {
                button.setOnFocusChangeListener(null);
            }
        }

        @Override
        public void setOnClickListener(ViewHolder vh, View.OnClickListener listener) {
            View button = vh.view.findViewById(R.id.button);
            (button != null ? button : vh.view).setOnClickListener(listener);
        }
    }
}
