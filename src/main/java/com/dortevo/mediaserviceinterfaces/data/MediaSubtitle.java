package com.dortevo.mediaserviceinterfaces.data;

public interface MediaSubtitle {
    String getBaseUrl();
    String getLanguageCode();
    String getName();
    /** "asr" for automatic captions, else null. */
    String getType();
    String getMimeType();
    boolean isTranslatable();
}
