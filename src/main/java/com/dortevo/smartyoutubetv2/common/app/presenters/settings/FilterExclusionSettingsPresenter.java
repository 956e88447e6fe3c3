/*
 * Lets the user exempt one channel from the section filters that are set to hide content.
 * getHidingFilters keeps the filter ids whose SectionFilterData is in mode 2. show() builds one
 * checkbox per such filter, backed by FilterExclusionData. When the dialog closes, it compares a
 * mask of the channel's exclusions taken before and after, to decide whether to call onChanged.
 */
package com.dortevo.smartyoutubetv2.common.app.presenters.settings;

import android.content.Context;

import com.dortevo.smartyoutubetv2.common.R;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.OptionItem;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.UiOptionItem;
import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.base.BasePresenter;
import com.dortevo.smartyoutubetv2.common.prefs.CollaborationsData;
import com.dortevo.smartyoutubetv2.common.prefs.FilterExclusionData;
import com.dortevo.smartyoutubetv2.common.prefs.SectionFilterData;
import com.dortevo.smartyoutubetv2.common.prefs.StreamedData;
import com.dortevo.smartyoutubetv2.common.prefs.WatchLaterData;

import java.util.ArrayList;
import java.util.List;

public class FilterExclusionSettingsPresenter extends BasePresenter<Void> {
    private final FilterExclusionData mData;

    private FilterExclusionSettingsPresenter(Context context) {
        super(context);
        mData = FilterExclusionData.instance(context);
    }

    public static FilterExclusionSettingsPresenter instance(Context context) {
        return new FilterExclusionSettingsPresenter(context);
    }

    /**
     * Section filters currently in hide mode.
     */
    public static List<Integer> getHidingFilters(Context context) {
        List<Integer> filters = new ArrayList<>();
        for (int filterId : FilterExclusionData.FILTERS) {
            // Filters in any other mode are left out, so the dialog lists only filters that
            // currently hide content.
            if (getFilterData(context, filterId).getMode() == SectionFilterData.MODE_HIDE) {
                filters.add(filterId);
            }
        }
        return filters;
    }

    /**
     * Ids 1 and 2 map to their own data, and any other id falls back to StreamedData. This matches
     * the title mapping in getTitleResId.
     */
    private static SectionFilterData getFilterData(Context context, int filterId) {
        switch (filterId) {
            case FilterExclusionData.FILTER_COLLABORATIONS:
                return CollaborationsData.instance(context);
            case FilterExclusionData.FILTER_WATCH_LATER:
                return WatchLaterData.instance(context);
            default:
                return StreamedData.instance(context);
        }
    }

    /**
     * Shows the per-channel exclusion checkboxes for the filters that hide content.
     *
     * @param onChanged called when the dialog closes, but only if something
     *                  actually changed.
     */
    public void show(String channelId, String channelName, Runnable onChanged) {
        AppDialogPresenter dialog = AppDialogPresenter.instance(getContext());

        // This snapshot is taken before the dialog opens, so the close callback can tell whether
        // anything changed.
        int filtersBefore = getExcludedFilters(channelId, channelName);

        List<OptionItem> options = new ArrayList<>();
        for (int filterId : getHidingFilters(getContext())) {
            options.add(UiOptionItem.from(
                    getContext().getString(getTitleResId(filterId)),
                    optionItem -> mData.setExcluded(filterId, channelId, channelName, optionItem.isSelected()),
                    mData.isExcluded(filterId, channelId, channelName)));
        }

        String title = getContext().getString(R.string.exclude_channel_from_hiding_title, channelName);
        dialog.appendCheckedCategory(title, options);
        dialog.showDialog(title, () -> {
            // onChanged runs only if the final mask differs from the snapshot. Ticking a box and
            // unticking it again before closing leaves the mask equal, so no call is made.
            if (onChanged != null && getExcludedFilters(channelId, channelName) != filtersBefore) {
                onChanged.run();
            }
        });
    }

    /**
     * The mask ORs the filter ids themselves, not bit positions. For example, a channel excluded
     * from filters 1 and 2 gives 1 | 2 = 3.
     */
    private int getExcludedFilters(String channelId, String channelName) {
        int mask = 0;
        for (int filterId : FilterExclusionData.FILTERS) {
            if (mData.isExcluded(filterId, channelId, channelName)) {
                mask |= filterId;
            }
        }
        return mask;
    }

    private static int getTitleResId(int filterId) {
        switch (filterId) {
            case FilterExclusionData.FILTER_COLLABORATIONS:
                return R.string.collaborations;
            case FilterExclusionData.FILTER_WATCH_LATER:
                return R.string.watch_later;
            default:
                return R.string.streamed;
        }
    }
}
