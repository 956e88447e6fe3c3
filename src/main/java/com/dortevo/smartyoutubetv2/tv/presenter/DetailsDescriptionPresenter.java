/*
 * Fills a details description from a Video: the title, the author as subtitle and the second title
 * as body. A null item leaves the views untouched.
 */
package com.dortevo.smartyoutubetv2.tv.presenter;

import androidx.leanback.widget.AbstractDetailsDescriptionPresenter;

import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.utils.CompactInfo;

public class DetailsDescriptionPresenter extends AbstractDetailsDescriptionPresenter {
    @Override
    protected void onBindDescription(AbstractDetailsDescriptionPresenter.ViewHolder vh, Object item) {
        Video video = (Video) item;

        if (video != null) {
            vh.getTitle().setText(video.getTitle());
            vh.getSubtitle().setText(video.getAuthor());
            // Shorts pass their second title through CompactInfo.compact, while other videos show
            // it unchanged.
            vh.getBody().setText(video.isShorts ? CompactInfo.compact(video.getSecondTitle()) : video.getSecondTitle());
        }
    }
}
