package com.dortevo.smartyoutubetv2.common.exoplayer.other;

import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.Subtitle;
import com.google.android.exoplayer2.text.SubtitleDecoder;
import com.google.android.exoplayer2.text.SubtitleDecoderException;
import com.google.android.exoplayer2.text.SubtitleInputBuffer;
import com.google.android.exoplayer2.text.SubtitleOutputBuffer;
import com.google.android.exoplayer2.text.SubtitleTransformer;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * A subtitle decoder whose every decoded file goes through a transformer before the renderer sees it (2.19.1's
 * decoders take no transformer of their own).
 */
final class TransformingSubtitleDecoder implements SubtitleDecoder {
    private final SubtitleDecoder mDecoder;
    private final SubtitleTransformer mTransformer;

    TransformingSubtitleDecoder(SubtitleDecoder decoder, SubtitleTransformer transformer) {
        mDecoder = decoder;
        mTransformer = transformer;
    }

    @Override
    public String getName() {
        return mDecoder.getName();
    }

    @Override
    public SubtitleInputBuffer dequeueInputBuffer() throws SubtitleDecoderException {
        return mDecoder.dequeueInputBuffer();
    }

    @Override
    public void queueInputBuffer(SubtitleInputBuffer inputBuffer) throws SubtitleDecoderException {
        mDecoder.queueInputBuffer(inputBuffer);
    }

    @Override
    public SubtitleOutputBuffer dequeueOutputBuffer() throws SubtitleDecoderException {
        SubtitleOutputBuffer output = mDecoder.dequeueOutputBuffer();
        if (output != null && !output.isEndOfStream() && output.getEventTimeCount() > 0) {
            // the buffer's times are absolute; its content is replaced by the transformed copy
            output.setContent(output.timeUs, mTransformer.transform(new Snapshot(output)), 0);
        }
        return output;
    }

    @Override
    public void setPositionUs(long positionUs) {
        mDecoder.setPositionUs(positionUs);
    }

    @Override
    public void flush() {
        mDecoder.flush();
    }

    @Override
    public void release() {
        mDecoder.release();
    }

    /** The events and cues of a subtitle, copied. */
    private static final class Snapshot implements Subtitle {
        private final long[] mTimesUs;
        private final List<List<Cue>> mCues = new ArrayList<>();

        Snapshot(Subtitle subtitle) {
            mTimesUs = new long[subtitle.getEventTimeCount()];
            for (int i = 0; i < mTimesUs.length; i++) {
                mTimesUs[i] = subtitle.getEventTime(i);
                mCues.add(subtitle.getCues(mTimesUs[i]));
            }
        }

        @Override
        public int getNextEventTimeIndex(long timeUs) {
            int index = Util.binarySearchCeil(mTimesUs, timeUs, false, false);
            return index < mTimesUs.length ? index : -1;
        }

        @Override
        public int getEventTimeCount() {
            return mTimesUs.length;
        }

        @Override
        public long getEventTime(int index) {
            return mTimesUs[index];
        }

        @Override
        public List<Cue> getCues(long timeUs) {
            int index = Util.binarySearchFloor(mTimesUs, timeUs, true, false);
            return index == -1 ? new ArrayList<>() : mCues.get(index);
        }
    }
}
