package com.dortevo.mediaserviceinterfaces.oauth;

/**
 * A signed-in account of the video service.
 */
public interface Account {
    int getId();
    String getName();
    String getEmail();
    /** Key of the account's own settings (service prefs, caches). */
    String getProfileName();
    String getAvatarImageUrl();
    boolean isSelected();
    /** True for an account with no name and no email (a broken sign-in). */
    boolean isEmpty();
    boolean hasChannel();
}
