package com.dortevo.mediaserviceinterfaces.data;

public interface VideoChannel {
    String getChannelId();
    String getHandle();
    String getTitle();
}
