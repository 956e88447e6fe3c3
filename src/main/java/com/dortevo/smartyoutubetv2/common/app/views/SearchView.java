package com.dortevo.smartyoutubetv2.common.app.views;

import com.dortevo.smartyoutubetv2.common.app.models.data.VideoGroup;
import com.dortevo.smartyoutubetv2.common.app.models.search.MediaServiceSearchTagProvider;
import com.dortevo.smartyoutubetv2.common.app.models.search.vineyard.Tag;

/** The search screen: a text field with suggestions and the results in rows. */
public interface SearchView {
    void updateSearch(VideoGroup group);
    void clearSearch();
    void clearSearchTags();
    void removeSearchTag(Tag tag);
    void setTagsProvider(MediaServiceSearchTagProvider provider);
    void showProgressBar(boolean show);
    void startSearch(String keyword);
    String getSearchText();
    void startVoiceRecognition();
    void finishReally();
    void setSearchOptionsActive(boolean active);
}
