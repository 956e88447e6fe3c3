package com.dortevo.smartyoutubetv2.common.exoplayer.other;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;

import com.dortevo.smartyoutubetv2.common.exoplayer.MediaDataSources;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.sabr.manifest.SabrManifest;
import com.google.android.exoplayer2.source.sabr.parser.SabrStream;
import com.google.android.exoplayer2.source.sabr.parser.ump.UmpReader;
import com.google.android.exoplayer2.source.sabr.protos.ProtoWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SabrHostPrewarmerTest {
    @After
    public void tearDown() {
        SabrHostPrewarmer.resetForTesting();
    }

    /** A SABR redirect to a new media host warms it up, once per host in the window; other hosts never. */
    @Test
    public void redirectWarmsTheNewHostOnce() throws IOException {
        MediaDataSources.init(RuntimeEnvironment.getApplication());
        List<String> warmed = new ArrayList<>();
        SabrHostPrewarmer.sRequester = warmed::add;
        SabrHostPrewarmer.sEngineCheck = () -> true;
        SabrStream stream = new SabrManifest("v", 60_000, false, 0, null, Collections.emptyList(), Collections.emptyMap(),
                new SabrManifest.Session("https://rr1---sn-a.googlevideo.com/videoplayback?id=v", null, null, "1"))
                .getSabrStream(C.TRACK_TYPE_VIDEO);
        redirect(stream, "https://rr2---sn-b.googlevideo.com/videoplayback?id=v");
        redirect(stream, "http://127.0.0.2:9/videoplayback?id=v");
        redirect(stream, "https://rr2---sn-b.googlevideo.com/videoplayback?id=v&rn=3");
        assertEquals("[https://rr2---sn-b.googlevideo.com/generate_204]", warmed.toString());
        SystemClock.sleep(Duration.ofSeconds(31).toMillis());
        redirect(stream, "http://127.0.0.2:9/videoplayback?id=v");
        redirect(stream, "https://rr2---sn-b.googlevideo.com/videoplayback?id=v");
        assertEquals(2, warmed.size());
    }

    private static void redirect(SabrStream stream, String url) throws IOException {
        stream.process(new UmpReader.Part(UmpReader.SABR_REDIRECT, new ProtoWriter().string(1, url).toByteArray()));
    }
}
