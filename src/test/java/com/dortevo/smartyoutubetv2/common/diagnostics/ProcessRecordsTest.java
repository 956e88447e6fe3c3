package com.dortevo.smartyoutubetv2.common.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.os.Process;

import com.dortevo.smartyoutubetv2.common.misc.Skins;
import com.dortevo.smartyoutubetv2.tv.MainApplication;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** What the Application's start sets going: last state, the crash recorder, and the exits of earlier processes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class ProcessRecordsTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        PlayerFailureLog.useForTesting(new File(mApp.getFilesDir(), "failures-test"));
    }

    @After
    public void tearDown() {
        PlayerFailureLog.useForTesting(null);
        // The skin registry outlives this test's Application: later tests open their screens unskinned
        Skins.setProvider(null);
    }

    @Test
    public void startRecordsCrashesAndTheExitsOfEarlierProcesses() {
        ActivityManager am = mApp.getSystemService(ActivityManager.class);
        String dump = "\"main\" prio=5 tid=1 Blocked\n  - waiting to lock <0x1> held by thread 11\n\n"
                + "\"worker\" prio=5 tid=11 Native\n  at Worker.run\n\n";
        shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                .setProcessName(mApp.getPackageName()).setPid(Process.myPid())
                .setReason(ApplicationExitInfo.REASON_ANR)
                .setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                .setTimestamp(System.currentTimeMillis() + 1_000)
                .setTraceInputStream(new ByteArrayInputStream(dump.getBytes(StandardCharsets.UTF_8)))
                .build());
        shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                .setProcessName(mApp.getPackageName()).setPid(4321)
                .setReason(ApplicationExitInfo.REASON_LOW_MEMORY)
                .setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED)
                .setTimestamp(System.currentTimeMillis() + 2_000)
                .build());

        AppExits.recordNew(mApp); // as the next start does
        AppExits.recordNew(mApp); // each exit is recorded once
        // The crash handler the start installed
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));

        List<JSONObject> rows = PlayerFailureLog.instance(mApp).readAll();
        assertEquals(2, rows.size());
        // Rows are in time order: the crash now, the exit (stamped by the system) after it
        assertEquals(AppExits.KIND_CRASH, rows.get(0).optString("kind"));
        assertTrue(rows.get(0).toString().contains("boom"));
        assertEquals(AppExits.KIND_APP_EXIT, rows.get(1).optString("kind"));
        JSONObject exit = rows.get(1).optJSONObject("details");
        assertEquals("anr", exit.optString("reason"));
        assertTrue(exit.optJSONArray("lockHolderThread").optString(0).contains("tid=11"));
        // The start saved this process's state, which the exit finds by its pid
        assertNotNull(exit.optJSONObject("lastState"));
    }
}
