package com.dortevo.youtubeapi.service.data;

import com.dortevo.mediaserviceinterfaces.oauth.Account;

import java.util.Objects;

/**
 * A signed-in account as kept on the device (Gson), with the refresh token that signs its requests.
 */
public class YouTubeAccount implements Account {
    private int id;
    private String name;
    private String email;
    private String avatarUrl;
    private boolean hasChannel;
    private String refreshToken;
    private boolean selected;

    public YouTubeAccount(int id, String name, String email, String avatarUrl, boolean hasChannel, String refreshToken) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.avatarUrl = avatarUrl;
        this.hasChannel = hasChannel;
        this.refreshToken = refreshToken;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public String getProfileName() {
        return email != null ? email : name;
    }

    @Override
    public String getAvatarImageUrl() {
        return avatarUrl;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean isEmpty() {
        return name == null && email == null;
    }

    @Override
    public boolean hasChannel() {
        return hasChannel;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof YouTubeAccount && Objects.equals(getProfileName(), ((YouTubeAccount) other).getProfileName());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getProfileName());
    }
}
