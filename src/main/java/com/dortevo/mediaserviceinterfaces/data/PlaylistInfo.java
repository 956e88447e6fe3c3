package com.dortevo.mediaserviceinterfaces.data;

/**
 * One of the user's playlists, marked when it holds the video it was asked for.
 */
public interface PlaylistInfo {
    String getPlaylistId();
    String getTitle();
    boolean isSelected();
}
