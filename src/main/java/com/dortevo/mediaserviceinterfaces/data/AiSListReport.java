package com.dortevo.mediaserviceinterfaces.data;

/**
 * The AiSList service's answer to a channel report.
 */
public interface AiSListReport {
    boolean isAccepted();
    int getStatus();
    String getMessage();
}
