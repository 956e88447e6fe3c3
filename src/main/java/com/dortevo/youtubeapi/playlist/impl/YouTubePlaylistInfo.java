package com.dortevo.youtubeapi.playlist.impl;

import com.dortevo.mediaserviceinterfaces.data.PlaylistInfo;

public class YouTubePlaylistInfo implements PlaylistInfo {
    private String playlistId;
    private String title;
    private boolean selected;

    public YouTubePlaylistInfo(String playlistId, String title, boolean selected) {
        this.playlistId = playlistId;
        this.title = title;
        this.selected = selected;
    }

    @Override
    public String getPlaylistId() {
        return playlistId;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
