package com.dortevo.smartyoutubetv2.common.exoplayer;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;

/**
 * The host's part, as a device gives it: decoders for the placeholder clip's formats (H.264, AAC),
 * through Robolectric's MediaCodec shadow. Output is the input passed through.
 */
public final class TestDecoders {
    private TestDecoders() {
    }

    public static void install() {
        add("test.decoder.avc", MediaFormat.createVideoFormat("video/avc", 1920, 1080),
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        add("test.decoder.aac", MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), 0);
    }

    private static void add(String name, MediaFormat format, int colorFormat) {
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format)
                .setIsEncoder(false);
        if (colorFormat != 0) {
            caps.setColorFormats(new int[] {colorFormat});
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(name)
                .setIsEncoder(false)
                .setCapabilities(caps.build())
                .build());
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(
                64 * 1024, 64 * 1024, (ByteBuffer in, ByteBuffer out) -> out.put(in)));
    }
}
