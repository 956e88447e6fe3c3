/*
 * The top bar's quick toggle: switches the section filters that are in use (old videos, watch later,
 * streamed, collaborations) between hiding and marking their videos. With one filter in use the
 * button flips it; with several it opens a dialog of switches.
 */
package com.dortevo.smartyoutubetv2.common.app.presenters.dialogs;

import android.content.Context;

import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.OptionItem;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.UiOptionItem;
import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.base.BasePresenter;
import com.dortevo.smartyoutubetv2.common.prefs.CollaborationsData;
import com.dortevo.smartyoutubetv2.common.prefs.OldVideosData;
import com.dortevo.smartyoutubetv2.common.prefs.SectionFilterData;
import com.dortevo.smartyoutubetv2.common.prefs.StreamedData;
import com.dortevo.smartyoutubetv2.common.prefs.WatchLaterData;
import com.dortevo.smartyoutubetv2.tv.R;

import java.util.ArrayList;
import java.util.List;

public class QuickTogglePresenter extends BasePresenter<Void> {
    /** Toggle ids (the order NavigateTitleView's icons follow). */
    public static final int TOGGLE_OLD_VIDEOS = 0;
    public static final int TOGGLE_WATCH_LATER = 2;
    public static final int TOGGLE_STREAMED = 4;
    public static final int TOGGLE_COLLABORATIONS = 5;
    private static final int[] TOGGLES = {TOGGLE_OLD_VIDEOS, TOGGLE_WATCH_LATER, TOGGLE_STREAMED, TOGGLE_COLLABORATIONS};
    private static QuickTogglePresenter sInstance;

    private QuickTogglePresenter(Context context) {
        super(context);
    }

    public static QuickTogglePresenter instance(Context context) {
        if (sInstance == null) {
            sInstance = new QuickTogglePresenter(context);
        }

        sInstance.setContext(context);

        return sInstance;
    }

    public boolean isEnabled() {
        return !getToggles().isEmpty();
    }

    /** The only toggle in use, -1 when there are several (or none). */
    public int getSingleToggle() {
        List<Integer> toggles = getToggles();
        return toggles.size() == 1 ? toggles.get(0) : -1;
    }

    public boolean isHiding(int toggle) {
        return getData(toggle).getMode() == SectionFilterData.MODE_HIDE;
    }

    public CharSequence getState(int toggle) {
        Context context = getContext();
        return context.getString(getTitleResId(toggle)) + ": "
                + context.getString(isHiding(toggle) ? R.string.modern_on : R.string.modern_off);
    }

    public void onClick() {
        int single = getSingleToggle();

        if (single != -1) {
            flip(single);
            return;
        }

        Context context = getContext();
        AppDialogPresenter dialog = AppDialogPresenter.instance(context);
        List<OptionItem> options = new ArrayList<>();
        for (int toggle : getToggles()) {
            options.add(UiOptionItem.from(context.getString(getTitleResId(toggle)), option -> flip(toggle), isHiding(toggle)));
        }
        dialog.appendCheckedCategory(context.getString(R.string.quick_toggles), options);
        dialog.showDialog(context.getString(R.string.quick_toggles));
    }

    private void flip(int toggle) {
        SectionFilterData data = getData(toggle);
        data.setMode(data.getMode() == SectionFilterData.MODE_HIDE ? SectionFilterData.MODE_MARK : SectionFilterData.MODE_HIDE);
    }

    private List<Integer> getToggles() {
        List<Integer> toggles = new ArrayList<>();
        for (int toggle : TOGGLES) {
            if (getData(toggle).getMode() != SectionFilterData.MODE_OFF) {
                toggles.add(toggle);
            }
        }
        return toggles;
    }

    private SectionFilterData getData(int toggle) {
        Context context = getContext();
        switch (toggle) {
            case TOGGLE_OLD_VIDEOS:
                return OldVideosData.instance(context);
            case TOGGLE_WATCH_LATER:
                return WatchLaterData.instance(context);
            case TOGGLE_STREAMED:
                return StreamedData.instance(context);
            default:
                return CollaborationsData.instance(context);
        }
    }

    private static int getTitleResId(int toggle) {
        switch (toggle) {
            case TOGGLE_OLD_VIDEOS:
                return R.string.filter_old_videos;
            case TOGGLE_WATCH_LATER:
                return R.string.filter_watch_later;
            case TOGGLE_STREAMED:
                return R.string.filter_streamed;
            default:
                return R.string.filter_collaborations;
        }
    }
}
