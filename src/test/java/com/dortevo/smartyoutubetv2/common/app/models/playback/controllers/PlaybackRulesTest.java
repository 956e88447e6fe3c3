package com.dortevo.smartyoutubetv2.common.app.models.playback.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.models.data.VideoGroup;

import org.junit.Test;

import java.util.Arrays;

public class PlaybackRulesTest {
    /** Retries wait twice as long each time up to the cap, and start over for another video. */
    @Test
    public void retryDelaysDoubleUpToTheCapPerVideo() {
        RetryBackoff backoff = new RetryBackoff(1_000, 3_000);
        assertEquals(1_000, backoff.next("a"));
        assertEquals(2_000, backoff.next("a"));
        assertEquals(3_000, backoff.next("a"));
        assertEquals(3, backoff.getCount("a"));
        assertEquals(1_000, backoff.next("b"));
        assertEquals(0, backoff.getCount("a"));
    }

    /** The next video is the one after it in its row; the last one and a video without a row have none. */
    @Test
    public void nextVideoIsTheFollowingOneOfItsGroup() {
        Video first = video("1");
        Video second = video("2");
        VideoGroup.from(null, 0, "Row", Arrays.asList(first, second));
        assertEquals(second, VideoLoaderController.findNext(first));
        assertNull(VideoLoaderController.findNext(second));
        assertNull(VideoLoaderController.findNext(video("3")));
    }

    private static Video video(String id) {
        Video video = new Video();
        video.videoId = id;
        return video;
    }
}
