package com.dortevo.smartyoutubetv2.common.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.dortevo.smartyoutubetv2.common.prefs.DebuggingData;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.util.List;

import stubserver.SubmitRoutes;

/** Auto-submit as the settings switch and the app start run it: WorkManager runs the worker, which posts to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AutoSubmitWorkerTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    @Rule
    public final SubmitStandIn mSubmitStandIn = new SubmitStandIn();

    @Before
    public void setUp() {
        DebuggingData.instance(mApp).setAutoSubmitEnabled(true);
        // A device on a network: the works wait for one
        ConnectivityManager cm = mApp.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), validated);
    }

    @After
    public void tearDown() {
        DebuggingData.instance(mApp).setAutoSubmitEnabled(false);
        DataSubmitter.autoSubmit(mApp); // cancels the works
    }

    @Test
    public void workerSendsTheNewFailures() throws Exception {
        PlayerFailure.create(mApp, PlayerFailure.KIND_ENGINE_ERROR).videoId("auto1").error(new IOException("decoder")).recordNow();
        int before = SubmitRoutes.getReports().size();

        DataSubmitter.autoSubmit(mApp);

        assertEquals(WorkInfo.State.SUCCEEDED, awaitRun(0).getState());
        List<JsonObject> reports = SubmitRoutes.getReports();
        assertEquals(before + 1, reports.size());
        JsonObject failure = reports.get(reports.size() - 1).getAsJsonArray("playerFailures").get(0).getAsJsonObject();
        assertEquals("engine_error", failure.get("kind").getAsString());
    }

    @Test
    public void serverErrorsAreRetried() throws Exception {
        PlayerFailure.create(mApp, PlayerFailure.KIND_UNPLAYABLE).videoId("auto2").recordNow();
        SubmitRoutes.setUnavailable(true);

        DataSubmitter.autoSubmit(mApp);

        WorkInfo info = awaitRun(1);
        assertEquals(WorkInfo.State.ENQUEUED, info.getState());
        assertTrue(info.getRunAttemptCount() >= 1);
    }

    /** The one-time work once it finished, or waits to run again after the given number of runs. */
    private WorkInfo awaitRun(int attempts) throws Exception {
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            List<WorkInfo> infos = WorkManager.getInstance(mApp).getWorkInfosForUniqueWork("AutoSubmitWorker").get();
            WorkInfo info = infos.isEmpty() ? null : infos.get(0);
            if (info != null && (info.getState().isFinished() || (attempts > 0 && info.getRunAttemptCount() >= attempts
                    && info.getState() == WorkInfo.State.ENQUEUED))) {
                return info;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the worker did not run");
    }
}
