package com.dortevo.smartyoutubetv2.common.diagnostics;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

import stubserver.StubServer;
import stubserver.SubmitRoutes;

/** Test helper: a failure log of the test's own and the submit stand-in, the submit url pointed at it. */
public class SubmitStandIn extends ExternalResource {
    private StubServer mServer;

    @Override
    protected void before() throws IOException {
        PlayerFailureLog.useForTesting(new File(RuntimeEnvironment.getApplication().getFilesDir(), "failures-test"));
        mServer = StubServer.start(0);
        System.setProperty("submit_data_url", mServer.getBaseUrl() + SubmitRoutes.PATH);
    }

    @Override
    protected void after() {
        SubmitRoutes.setUnavailable(false);
        System.clearProperty("submit_data_url");
        mServer.stop();
        PlayerFailureLog.useForTesting(null);
    }
}
