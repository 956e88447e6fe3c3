package com.dortevo.youtubeapi.search;

import com.dortevo.youtubeapi.browse.v2.BrowseService2Wrapper;
import com.dortevo.youtubeapi.browse.v2.gen.BrowseResult;
import com.dortevo.youtubeapi.common.helpers.ApiClient;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Search results, narrowed by the search filters, and query suggestions.
 */
public final class SearchService {
    private SearchService() {
    }

    /** @param filterIds the filter flags the search options set (see {@link SearchFilterHelper}) */
    public static BrowseResult search(String query, int filterIds) {
        return BrowseService2Wrapper.search(query, SearchFilterHelper.toParams(filterIds));
    }

    public static List<String> getSuggestions(String query) {
        JsonObject result = ApiClient.get("/complete/search?q=" + URLEncoder.encode(query, StandardCharsets.UTF_8));
        List<String> suggestions = new ArrayList<>();
        if (result.has("suggestions")) {
            for (JsonElement suggestion : result.getAsJsonArray("suggestions")) {
                suggestions.add(suggestion.getAsString());
            }
        }
        return suggestions;
    }
}
