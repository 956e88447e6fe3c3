package com.dortevo.smartyoutubetv2.tv.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.dortevo.smartyoutubetv2.common.utils.Ipv6AwareUrlLoader;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ImagesTest {
    /** A card thumbnail from the stand-in loads through the app's Glide module and its loader. */
    @Test
    public void thumbnailLoadsThroughTheAppModule() throws Exception {
        StubServer server = StubServer.start(0);
        try {
            Context context = RuntimeEnvironment.getApplication();
            String url = "http://localhost:" + HttpUrl.get(server.getBaseUrl()).port() + "/vi/video1/320.png";

            // Glide hands out its futures off the main thread only.
            Bitmap thumbnail = Executors.newSingleThreadExecutor().submit(() ->
                    Glide.with(context).asBitmap().load(url).submit().get(20, TimeUnit.SECONDS)).get();

            assertEquals(320, thumbnail.getWidth());
            assertTrue(server.getLog().contains("GET /vi/video1/320.png"));
            assertTrue(Glide.with(context) instanceof GlideRequests);
            assertTrue(Glide.get(context).getRegistry().getModelLoaders(new GlideUrl(url)).get(0) instanceof Ipv6AwareUrlLoader);
        } finally {
            server.stop();
        }
    }
}
