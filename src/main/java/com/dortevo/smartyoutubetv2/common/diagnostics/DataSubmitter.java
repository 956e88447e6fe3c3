/*
 * Finds failure and video-start events newer than the last submitted timestamps, builds a
 * diagnostics report from them, gzips it and posts it as JSON. It then stores the returned id and
 * the newest timestamps, so the next run only picks up later events. Unsent.read filters both
 * logs, and send builds, posts and records the report. The two synchronized entry points decide
 * whether anything needs to go out, and the Observable wrappers and autoSubmit expose them to
 * callers. previewObserve builds the same report but never posts it or changes stored state.
 */
package com.dortevo.smartyoutubetv2.common.diagnostics;

import android.content.Context;

import com.dortevo.sharedutils.mylogger.Log;
import com.dortevo.sharedutils.okhttp.OkHttpManager;
import com.dortevo.sharedutils.rx.RxHelper;
import com.dortevo.smartyoutubetv2.common.R;
import com.dortevo.smartyoutubetv2.common.prefs.DebuggingData;

import io.reactivex.Observable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the built report to the collection server and remembers the result id.
 *
 * <p>Starts with {@link #autoSubmit} — a background worker that sends the report. The plain variants
 * submit directly or build the “what would be sent” preview.</p>
 */
public final class DataSubmitter {
    private static final String TAG = "DataSubmitter";
    /**
     * Content type of the posted body; the bytes themselves are gzipped, which is declared
     * separately through the Content-Encoding header in submit.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private DataSubmitter() {
    }

    /**
     * Submits the unsent report and emits the resulting submission id.
     */
    public static Observable<String> submitObserve(Context context) {
        // Only the application context is captured by the lambda, not the context the caller
        // passed in.
        Context appContext = context.getApplicationContext();
        return RxHelper.create(emitter -> {
            // Uses the "anything recorded" rule, so a manual submit still posts on a first run
            // with no events; a null id emits nothing and the stream just completes.
            String id = submitIfAnyRecorded(appContext);
            if (id != null) {
                emitter.onNext(id);
            }
            emitter.onComplete();
        });
    }

    /**
     * Reads the exact report that would be sent right now and emits it as a JSON string.
     */
    public static Observable<String> previewObserve(Context context) {
        Context appContext = context.getApplicationContext();
        return RxHelper.fromCallable(() -> {
            Unsent unsent = Unsent.read(appContext);
            // toString(1) indents the JSON one space per level for display; the Unsent here is
            // read the same way send gets it, so the preview matches what would be posted at this
            // moment.
            return DiagnosticsReport.build(appContext, unsent.failures, unsent.videoStarts).toString(1);
        });
    }

    /**
     * Schedules the background submission worker.
     */
    public static void autoSubmit(Context context) {
        try {
            // Scheduling errors are logged and swallowed, so callers never see an exception from
            // this call.
            AutoSubmitWorker.schedule(context.getApplicationContext());
        } catch (RuntimeException e) {
            Log.e(TAG, "Can't schedule the submission: " + e.getMessage());
        }
    }

    /**
     * Submits the unsent data - returns the submission id, or null if there was nothing to send.
     *
     * @param onlyIfNew skip the submission when no new failures were recorded since the last one.
     */
    static synchronized String submit(Context context, boolean onlyIfNew) throws IOException {
        Unsent unsent = Unsent.read(context);

        // Only failures count here: with no failure above the last submitted one, null is returned
        // even if new video starts exist.
        if (onlyIfNew && unsent.failures.isEmpty()) {
            return null;
        }

        return send(context, unsent);
    }

    /**
     * Submits the unsent data - returns the submission id, or null if there was nothing to send.
     * <p>With no new events the submission is skipped as long as the app has already submitted once.</p>
     */
    static synchronized String submitIfAnyRecorded(Context context) throws IOException {
        Unsent unsent = Unsent.read(context);

        // An empty report is skipped only once a submission id is stored; on the very first run it
        // is still posted.
        if (unsent.failures.isEmpty() && unsent.videoStarts.isEmpty() &&
                DebuggingData.instance(context).getLastSubmissionId() != null) {
            return null;
        }

        return send(context, unsent);
    }

    private static String send(Context context, Unsent unsent) throws IOException {
        String submissionId = submit(getUrl(context), DiagnosticsReport.build(context, unsent.failures, unsent.videoStarts));

        // Runs only after the post returned an id, because submit throws otherwise; the stored
        // timestamps come from the Unsent read before posting, so events logged later with larger
        // ts stay unsent.
        DebuggingData.instance(context).setLastSubmission(submissionId, unsent.newestFailureTs, unsent.newestStartTs, System.currentTimeMillis());
        return submissionId;
    }

    /**
     * The collection server's address: R.string.submit_data_url, unless the system property
     * submit_data_url points it elsewhere (the stand-in server of the tests and the start command).
     */
    public static String getUrl(Context context) {
        return System.getProperty("submit_data_url", context.getString(R.string.submit_data_url));
    }

    /**
     * Posts the report and returns the submission id from the server response.
     *
     * @throws SubmitException if the server rejected the report, an IOException on a network failure.
     */
    static String submit(String url, JSONObject report) throws IOException {
        Request.Builder req = new Request.Builder()
                .url(url)
                .header("Content-Encoding", "gzip")
                .post(RequestBody.create(gzip(report.toString()), JSON));

        try (Response resp = OkHttpManager.instance().getClient().newCall(req.build()).execute()) {
            ResponseBody body = resp.body();
            // The body is read before the status check so a rejection message can include the
            // server's error text.
            String bodyStr = body != null ? body.string() : "";

            if (!resp.isSuccessful()) {
                // For example, status 400 with body {"error":"bad"} gives the message "HTTP 400:
                // bad"; a body without that field gives just "HTTP 400".
                throw new SubmitException(resp.code(), "HTTP " + resp.code() + errorOf(bodyStr));
            }

            // A body that is not JSON raises JSONException, which the catch below rewraps, so
            // callers only have to handle IOException.
            String id = new JSONObject(bodyStr).optString("id", "");
            if (id.isEmpty()) {
                throw new IOException("No ID in the response");
            }
            return id;
        } catch (JSONException e) {
            throw new IOException("Invalid response", e);
        }
    }

    private static String errorOf(String body) {
        try {
            String err = new JSONObject(body).optString("error", "");
            return err.isEmpty() ? "" : ": " + err;
        } catch (JSONException e) {
            // An unparsable error body just drops the detail, so it never hides the HTTP status.
            return "";
        }
    }

    static byte[] gzip(String input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // try-with-resources closes the gzip stream before the buffer is read, which writes the
        // final block and trailer; reading earlier would give truncated data.
        try (GZIPOutputStream gos = new GZIPOutputStream(out)) {
            gos.write(input.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    /**
     * What is waiting to be submitted, relative to the last submitted timestamps.
     */
    public static final class Unsent {
        public final List<JSONObject> failures;      // failure reports newer than the last submitted ts
        public final List<JSONObject> videoStarts;    // startup logs newer than the last submitted ts
        final long newestFailureTs;   // newest `ts` across `failures`, or the last submitted one (0 if it lies in the future) if empty
        final long newestStartTs;     // newest `ts` across `videoStarts`, or the last submitted one (0 if it lies in the future) if empty

        private Unsent(List<JSONObject> failures, List<JSONObject> videoStarts, long newestFailureTs, long newestStartTs) {
            this.failures = failures;
            this.videoStarts = videoStarts;
            this.newestFailureTs = newestFailureTs;
            this.newestStartTs = newestStartTs;
        }

        /**
         * All the failure/startup events recorded since the last submission.
         */
        public static Unsent read(Context context) {
            DebuggingData debug = DebuggingData.instance(context);
            // Both logs are read in full and filtered in memory against their own stored
            // timestamps.
            return read(PlayerFailureLog.instance(context).readAll(), debug.getLastSubmittedFailureTs(),
                        VideoStartLog.instance(context).readAll(), debug.getLastSubmittedStartTs(), System.currentTimeMillis());
        }

        static Unsent read(List<JSONObject> failures, long lastSubmittedFailureTs, List<JSONObject> starts, long lastSubmittedStartTs, long now) {
            List<JSONObject> failuresOut = new ArrayList<>();
            List<JSONObject> startsOut = new ArrayList<>();
            // Failures and starts use separate watermarks, so submitting one kind never hides
            // unsent events of the other.
            long newestFailureTs = after(failures, lastSubmittedFailureTs, now, failuresOut);
            long newestStartTs = after(starts, lastSubmittedStartTs, now, startsOut);

            return new Unsent(failuresOut, startsOut, newestFailureTs, newestStartTs);
        }

        /**
         * Copies the `events` with `ts` above `since` into `out` and returns the largest such `ts`, or `since`.
         */
        private static long after(List<JSONObject> events, long since, long now, List<JSONObject> out) {
            // A last submitted ts greater than the current time means the system time was incorrect.
            if (since > now) {
                // Example: last submitted 9000 and now 5000 give since 0, so every event with a
                // positive ts is sent again and latest restarts from 0.
                since = 0;
            }

            long latest = since;
            for (JSONObject event : events) {
                // An event without a numeric ts reads as 0 and is skipped whenever since is 0 or
                // more.
                long ts = event.optLong("ts");
                if (ts > since) {
                    out.add(event);
                    // Example: since 100 and events with ts 150, 120 and 90 put the first two into
                    // out and return 150.
                    latest = Math.max(latest, ts);
                }
            }

            return latest;
        }
    }

    public static final class SubmitException extends IOException {
        /**
         * HTTP status of the rejection, letting callers tell a server refusal apart from a network
         * IOException.
         */
        public final int code;

        SubmitException(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
