/*
 * Serves as the subtitle decoder factory of a custom `TextRenderer`. For WebVTT and TTML it
 * attaches a transformer that wraps each decoded file in a `Switch`, which gives either the
 * original cues or sentences made by `Sentences.build`. Setting changes from
 * `SentenceSubtitlesData` arrive in `onDataChange` and reach `mIsEnabled` through a player
 * message; every `Switch` reads that flag on each call. On enabling, the last `Switch` builds its
 * sentences in the background before the message is sent. Without a player or renderer the value
 * is stored directly and applies from the next decoded file.
 */
package com.dortevo.smartyoutubetv2.common.exoplayer.other;

import android.content.Context;
import android.os.Looper;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.SimpleSubtitleDecoder;
import com.google.android.exoplayer2.text.Subtitle;
import com.google.android.exoplayer2.text.SubtitleDecoder;
import com.google.android.exoplayer2.text.SubtitleDecoderFactory;
import com.google.android.exoplayer2.text.SubtitleTransformer;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.text.TextRenderer;
import com.google.android.exoplayer2.util.MimeTypes;
import com.dortevo.sharedutils.mylogger.Log;
import com.dortevo.sharedutils.rx.RxHelper;
import com.dortevo.smartyoutubetv2.common.prefs.SentenceSubtitlesData;
import com.dortevo.smartyoutubetv2.common.prefs.common.DataChangeBase;

import java.util.Arrays;
import java.util.List;

public final class SentenceSubtitles implements SubtitleDecoderFactory, DataChangeBase.OnDataChange {
    private static final String TAG = "SentenceSubtitles";
    private final SentenceSubtitlesData mData;
    private ExoPlayer mPlayer;
    private TextRenderer mRenderer;
    /**
     * The value last taken from the settings, compared against in `onDataChange` to ignore
     * repeats; `mIsEnabled` is the one the Switches read.
     */
    private boolean mIsEnabledSent;
    private volatile boolean mIsEnabled;
    /**
     * The `Switch` of the most recently decoded file, written in `transform` and read in
     * `onDataChange`.
     */
    private volatile Switch mLastSwitch;

    public SentenceSubtitles(Context context) {
        mData = SentenceSubtitlesData.instance(context);
        // Both start from the stored setting, so nothing has to be sent before the first change.
        mIsEnabled = mIsEnabledSent = mData.isEnabled();
        mData.setOnChange(this);
    }

    /**
     * Builds a custom renderer.
     */
    public TextRenderer createRenderer(TextOutput output, Looper looper) {
        // The renderer gets this object as its decoder factory, so its decoders come from
        // `createDecoder` below; both this and `setPlayer` are needed before changes go out as
        // messages.
        mRenderer = new TextRenderer(output, looper, this);
        return mRenderer;
    }

    public void setPlayer(ExoPlayer player) {
        mPlayer = player;
    }

    @Override
    public void onDataChange() {
        boolean enabled = mData.isEnabled();
        if (enabled == mIsEnabledSent) {
            return;
        }
        mIsEnabledSent = enabled;

        // No player: remember the choice and apply it with the next file.
        if (mPlayer == null || mRenderer == null) {
            mIsEnabled = mIsEnabledSent;
            return;
        }

        Switch switch_ = mLastSwitch;
        // Only enabling needs work ahead: when disabled, a `Switch` returns the original without
        // building anything. Before any file is decoded, `switch_` is null and the value is sent
        // at once.
        if (mIsEnabledSent && switch_ != null) {
            // Make the sentences in the background first, then switch.
            RxHelper.runAsyncUser(
                    switch_::prepare,
                    // Switch anyway if it fails.
                    error -> sendEnabled(),
                    this::sendEnabled);
        } else {
            sendEnabled();
        }
    }

    /**
     * Sends the value to the renderer through a player message.
     */
    private void sendEnabled() {
        ExoPlayer player = mPlayer;
        TextRenderer renderer = mRenderer;
        if (player == null || renderer == null) {
            return;
        }

        // Captured now, so each message carries the value of its own change even if another change
        // follows.
        boolean isEnabled = mIsEnabledSent;
        player.createMessage((type, payload) -> ((Runnable) payload).run())
                .setType(10100)
                .setPayload((Runnable) () -> mIsEnabled = isEnabled)
                .send();
    }

    @Override
    public boolean supportsFormat(Format format) {
        return DEFAULT.supportsFormat(format);
    }

    @Override
    public SubtitleDecoder createDecoder(Format format) {
        SubtitleDecoder decoder = DEFAULT.createDecoder(format);
        // Let the caption styles know that the track has changed.
        StyledCaptions.onTrackChanged();
        // Only a `SimpleSubtitleDecoder` accepts a transformer, and only for WebVTT or TTML
        // containers; all other decoders are returned untouched.
        if (decoder instanceof SimpleSubtitleDecoder && isWholeFile(format)) {
            // Only whole files are turned into sentences.
            return new TransformingSubtitleDecoder(decoder, new Transformer());
        }
        return decoder;
    }

    private static boolean isWholeFile(Format format) {
        // WebVTT and TTML files are decoded as a whole.
        // a side-loaded file names its type as the sample's, a muxed track as the container's
        String mime = format.containerMimeType != null ? format.containerMimeType : format.sampleMimeType;
        return MimeTypes.TEXT_VTT.equals(mime)
                || MimeTypes.APPLICATION_TTML.equals(mime);
    }

    /**
     * Wraps every decoded file into a {@link Switch} between the original cues and the sentences.
     */
    private final class Transformer implements SubtitleTransformer, Switch.Source {
        private long[] mEventTimesUs;
        private Subtitle mSentences;

        @Override
        public Subtitle transform(Subtitle subtitle) {
            // Pass the decoded file to the caption styles.
            StyledCaptions.onFileDecoded(subtitle);
            // Every file gets a `Switch` even while the feature is off, so enabling it later needs
            // no new decode.
            Switch current = new Switch(subtitle, this);
            if (mIsEnabled) {
                current.prepare();
            }
            mLastSwitch = current;
            return current;
        }

        @Override
        public boolean isEnabled() {
            return mIsEnabled;
        }

        @Override
        public synchronized Subtitle getSentences(Subtitle subtitle) {
            // Reuse the last result when the event times are the same.
            int count = subtitle.getEventTimeCount();
            long[] times = new long[count];
            for (int i = 0; i < count; i++) {
                times[i] = subtitle.getEventTime(i);
            }
            if (Arrays.equals(times, mEventTimesUs)) {
                return mSentences;
            }

            Sentences.Timeline sentences = null;
            try {
                sentences = Sentences.build(subtitle);
                Log.d(TAG, "%s sentences of %s subtitle events", sentences != null ? sentences.getSentenceCount() : 0, count);
            } catch (RuntimeException e) {
                // A malformed file must not stop the captions: the original cues are used.
                Log.e(TAG, "Can't make the sentences", e);
            }

            // The cache is updated even when the build failed or gave null, so the same file isn't
            // tried again; the `Switch` then falls back to the original.
            mEventTimesUs = times;
            mSentences = sentences;
            return sentences;
        }
    }

    /**
     * The subtitle that is given to the player: the sentences of the feature, or the original,
     * skipping the work when the feature is off.
     */
    static final class Switch implements Subtitle {
        private final Subtitle mOriginal;
        private final Source mSource;
        private Subtitle mSentences;
        /**
         * Set even when the sentences came back null, so one `Switch` builds at most once.
         */
        private boolean mIsPrepared;

        Switch(Subtitle original, Source source) {
            mOriginal = original;
            mSource = source;
        }

        /** Supplies the sentences and whether they are used. */
        interface Source {
            Subtitle getSentences(Subtitle subtitle);
            boolean isEnabled();
        }

        /** Makes the sentences if they weren't yet. */
        synchronized void prepare() {
            if (!mIsPrepared) {
                mSentences = mSource.getSentences(mOriginal);
                mIsPrepared = true;
            }
        }

        private Subtitle getCurrent() {
            // Checked on every call, so a toggle takes effect at the next query. If the sentences
            // weren't prepared in the background, the first query after enabling builds them on
            // the calling thread.
            if (!mSource.isEnabled()) {
                return mOriginal;
            }
            prepare();
            return mSentences != null ? mSentences : mOriginal;
        }

        @Override
        public int getNextEventTimeIndex(long timeUs) {
            return getCurrent().getNextEventTimeIndex(timeUs);
        }

        @Override
        public int getEventTimeCount() {
            return getCurrent().getEventTimeCount();
        }

        @Override
        public long getEventTime(int eventTimeIndex) {
            return getCurrent().getEventTime(eventTimeIndex);
        }

        @Override
        public List<Cue> getCues(long timeUs) {
            return getCurrent().getCues(timeUs);
        }
    }
}
