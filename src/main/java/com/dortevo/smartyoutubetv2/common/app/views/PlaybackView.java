/*
 * The player screen as the presenter and the playback controllers see it. The screen owns the engine (the
 * player controller in common.exoplayer) and reports back through PlaybackPresenter.
 */
package com.dortevo.smartyoutubetv2.common.app.views;

import com.dortevo.mediaserviceinterfaces.data.EndScreenItem;
import com.dortevo.mediaserviceinterfaces.data.InfoCardItem;
import com.dortevo.mediaserviceinterfaces.data.MediaItemFormatInfo;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.diagnostics.VideoStart;
import com.dortevo.smartyoutubetv2.common.exoplayer.other.CensoredWords;

import java.util.List;

public interface PlaybackView {
    /** Shows the video's title and details while its formats load. */
    void setVideo(Video video);
    /** Creates the engine (if needed) and plays the formats. */
    void openFormatInfo(MediaItemFormatInfo formatInfo);
    boolean isEngineInitialized();
    long getPositionMs();
    void setPositionMs(long positionMs);
    long getDurationMs();
    boolean getPlayWhenReady();
    void setPlayWhenReady(boolean play);
    void setMuteRanges(List<CensoredWords.Range> ranges);
    /** null clears. */
    void setEndScreen(List<EndScreenItem> items);
    /** null clears. */
    void setInfoCard(InfoCardItem item);
    /** The rows of the video's description: its chapters and the videos it links (empty lists clear them). */
    void setDescriptionRows(List<Video> chapters, List<Video> videos);
    /** The info card overlay is on screen. */
    boolean isInfoCardShown();
    /** null hides. */
    void showStartGraph(VideoStart start);
    boolean isInPIPMode();
    boolean isEmbed();
    /** 1 = on, 0 = off, -1 = no such button. */
    int getButtonState(int buttonId);
    void setButtonState(int buttonId, int buttonState);
    void showError(String message);
    void finish();
}
