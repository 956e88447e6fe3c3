package com.dortevo.youtubeapi.playlist;

import com.dortevo.mediaserviceinterfaces.data.PlaylistInfo;
import com.dortevo.youtubeapi.common.helpers.ApiClient;
import com.dortevo.youtubeapi.playlist.impl.YouTubePlaylistInfo;
import com.dortevo.youtubeapi.service.internal.MediaServicePrefs;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's playlists on the service: which hold a video, adding, removing and creating. Edits
 * made here show at once, before the service's lists catch up ({@link RecentPlaylistEdits}).
 */
public final class PlaylistService implements MediaServicePrefs.ProfileChangeListener {
    private static PlaylistService sInstance;
    private final RecentPlaylistEdits mEdits = new RecentPlaylistEdits();

    private PlaylistService() {
        MediaServicePrefs.INSTANCE.addListener(this);
    }

    public static PlaylistService instance() {
        if (sInstance == null) {
            sInstance = new PlaylistService();
        }

        return sInstance;
    }

    public List<PlaylistInfo> getPlaylistsInfo(String videoId) {
        JsonArray ids = new JsonArray();
        ids.add(videoId);
        JsonObject body = new JsonObject();
        body.add("videoIds", ids);
        JsonObject result = ApiClient.post("playlist/get_add_to_playlist", body);
        List<PlaylistInfo> playlists = new ArrayList<>();
        if (result.has("playlists")) {
            for (JsonElement element : result.getAsJsonArray("playlists")) {
                JsonObject playlist = element.getAsJsonObject();
                playlists.add(new YouTubePlaylistInfo(playlist.get("playlistId").getAsString(), playlist.get("title").getAsString(),
                        playlist.has("containsVideo") && playlist.get("containsVideo").getAsBoolean()));
            }
        }
        mEdits.apply(playlists, videoId);
        return playlists;
    }

    public void add(String playlistId, String videoId) {
        edit(playlistId, videoId, true);
    }

    public void remove(String playlistId, String videoId) {
        edit(playlistId, videoId, false);
    }

    /** The new playlist's id. */
    public String create(String title, List<String> videoIds) {
        JsonObject body = new JsonObject();
        body.addProperty("title", title);
        JsonArray ids = new JsonArray();
        for (String videoId : videoIds) {
            ids.add(videoId);
        }
        body.add("videoIds", ids);
        return ApiClient.post("playlist/create", body).get("playlistId").getAsString();
    }

    /** A playlist read afresh holds what was added to it. */
    public void onPlaylistLoaded(String playlistId) {
        mEdits.forgetAdded(playlistId);
    }

    @Override
    public void onProfileChanged() {
        mEdits.clear();
    }

    private void edit(String playlistId, String videoId, boolean isAdded) {
        RecentPlaylistEdits.Edit edit = mEdits.put(playlistId, videoId, isAdded);
        JsonObject action = new JsonObject();
        action.addProperty("action", isAdded ? "ACTION_ADD_VIDEO" : "ACTION_REMOVE_VIDEO_BY_VIDEO_ID");
        action.addProperty(isAdded ? "addedVideoId" : "removedVideoId", videoId);
        JsonArray actions = new JsonArray();
        actions.add(action);
        JsonObject body = new JsonObject();
        body.addProperty("playlistId", playlistId);
        body.add("actions", actions);
        try {
            ApiClient.post("browse/edit_playlist", body);
        } catch (RuntimeException e) {
            mEdits.undo(playlistId, videoId, edit);
            throw e;
        }
    }
}
