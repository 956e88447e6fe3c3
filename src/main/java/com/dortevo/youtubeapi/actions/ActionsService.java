package com.dortevo.youtubeapi.actions;

import com.dortevo.youtubeapi.common.helpers.ApiClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Ratings and subscriptions. Each call throws when the service refuses it.
 */
public class ActionsService {
    protected ActionsService() {
    }

    public void subscribe(String channelId, String channelTitle) {
        ApiClient.post("subscription/subscribe", channels(channelId));
    }

    public void unsubscribe(String channelId) {
        ApiClient.post("subscription/unsubscribe", channels(channelId));
    }

    public void setLike(String videoId) {
        ApiClient.post("like/like", target(videoId));
    }

    public void removeLike(String videoId) {
        ApiClient.post("like/removelike", target(videoId));
    }

    public void setDislike(String videoId) {
        ApiClient.post("like/dislike", target(videoId));
    }

    public void removeDislike(String videoId) {
        ApiClient.post("like/removelike", target(videoId));
    }

    private static JsonObject target(String videoId) {
        JsonObject target = new JsonObject();
        target.addProperty("videoId", videoId);
        JsonObject body = new JsonObject();
        body.add("target", target);
        return body;
    }

    private static JsonObject channels(String channelId) {
        JsonArray ids = new JsonArray();
        ids.add(channelId);
        JsonObject body = new JsonObject();
        body.add("channelIds", ids);
        return body;
    }
}
