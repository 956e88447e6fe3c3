/*
 * Search suggestions for the typed text, from the service.
 */
package com.dortevo.smartyoutubetv2.common.app.models.search;

import com.dortevo.sharedutils.mylogger.Log;
import com.dortevo.sharedutils.rx.RxHelper;
import com.dortevo.smartyoutubetv2.common.app.models.search.vineyard.Tag;
import com.dortevo.smartyoutubetv2.common.misc.MediaServiceManager;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.disposables.Disposable;

public class MediaServiceSearchTagProvider {
    private static final String TAG = MediaServiceSearchTagProvider.class.getSimpleName();
    private Disposable mAction;

    public interface TagsCallback {
        void onResults(List<Tag> tags);
    }

    /** A newer query cancels the pending one. */
    public void search(String query, TagsCallback callback) {
        RxHelper.disposeActions(mAction);
        mAction = RxHelper.execute(MediaServiceManager.instance().getContentService().getSearchTagsObserve(query),
                suggestions -> {
                    List<Tag> tags = new ArrayList<>();
                    for (String suggestion : suggestions) {
                        tags.add(new Tag(suggestion));
                    }
                    callback.onResults(tags);
                },
                error -> Log.e(TAG, "Suggestions failed: %s", error.getMessage()));
    }
}
