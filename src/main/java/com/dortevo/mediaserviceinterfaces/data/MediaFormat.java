package com.dortevo.mediaserviceinterfaces.data;

/**
 * One stream of a video (muxed, or the audio or video of an adaptive pair).
 */
public interface MediaFormat {
    String getITag();
    String getUrl();
    String getMimeType();
    String getCodecs();
    int getWidth();
    int getHeight();
    int getFps();
    int getBitrate();
    String getQualityLabel();
    /** Content length in bytes, as text. */
    String getClen();
    int getApproxDurationMs();
    String getInit();
    String getIndex();
    String getLanguage();
    int getTargetDurationSec();
    boolean isDrc();
}
