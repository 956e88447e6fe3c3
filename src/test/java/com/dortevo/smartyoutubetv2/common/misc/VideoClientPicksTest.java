package com.dortevo.smartyoutubetv2.common.misc;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.dortevo.smartyoutubetv2.tv.MainApplication;
import com.dortevo.youtubeapi.common.helpers.ApiClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/** The format fetch asks first the player client that last played the video, and keeps the one that answered. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class VideoClientPicksTest {
    private StubServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = StubServer.start(0);
        System.setProperty(ApiClient.BASE_URL_PROPERTY, mServer.getBaseUrl());
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void formatFetchAsksThePickedClientFirstAndKeepsTheAnsweringOne() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("TVHTML5", MediaServiceManager.getFormatInfoObserve("synthPatch2").blockingFirst().getClientInfo().getName());
        assertEquals("TVHTML5", VideoClientPicks.get(context, "synthPatch2"));

        VideoClientPicks.remember(context, "trailShort3", "WEB");
        assertEquals("WEB", MediaServiceManager.getFormatInfoObserve("trailShort3").blockingFirst().getClientInfo().getName());

        VideoClientPicks.remember(context, "spaceStar03", "NO_SUCH_CLIENT"); // not in the order: the usual order
        assertEquals("TVHTML5", MediaServiceManager.getFormatInfoObserve("spaceStar03").blockingFirst().getClientInfo().getName());
        assertEquals("TVHTML5", VideoClientPicks.get(context, "spaceStar03"));
    }
}
