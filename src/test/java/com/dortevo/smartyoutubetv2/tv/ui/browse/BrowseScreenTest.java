package com.dortevo.smartyoutubetv2.tv.ui.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dortevo.smartyoutubetv2.common.misc.Skins;
import com.dortevo.smartyoutubetv2.tv.MainApplication;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.RunApp;
import com.dortevo.smartyoutubetv2.tv.ui.modern.browse.ModernBrowseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/** The start (S1) and the browse screen's rail and sections (B1, B2), through the launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class, qualifiers = "w960dp-h540dp-land-television-mdpi")
public class BrowseScreenTest {
    private StubServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = StubServer.start(0);
    }

    @After
    public void tearDown() {
        mServer.stop();
        // The skin registry is a static that outlives this test's Application: later tests open their screens unskinned
        Skins.setProvider(null);
    }

    /** S1 + B2: the launcher hands over to the modern root, whose rail lists the sections and whose Home is filled from the stand-in. */
    @Test
    public void launcherOpensTheModernBrowseScreenFilledFromTheService() {
        RunApp.start(mServer);
        Activity activity = RunApp.idleUntil(() -> texts(RunApp.current()).contains("Growing tomatoes"), 20_000);

        assertTrue(activity.getClass().getSimpleName(), activity instanceof ModernBrowseActivity);
        String texts = texts(activity);
        assertTrue(texts, texts.contains("\"Home\"") && texts.contains("\"Subscriptions\"") && texts.contains("\"Settings\""));
        assertTrue(texts, texts.contains("Growing tomatoes on a balcony"));
    }

    /** B1: moving focus down the rail switches the section body (Home shelves to the Shorts grid). */
    @Test
    public void railFocusSwitchesSections() {
        RunApp.start(mServer);
        Activity activity = RunApp.idleUntil(() -> texts(RunApp.current()).contains("Growing tomatoes"), 20_000);
        ViewGroup content = activity.findViewById(R.id.modern_browse_content);
        View home = content.getChildAt(0);

        RunApp.press(KeyEvent.KEYCODE_DPAD_LEFT); // from the content's start edge to the rail
        RunApp.press(KeyEvent.KEYCODE_DPAD_DOWN);
        RunApp.idleUntil(() -> content.getChildAt(0) != home, 5_000);

        assertEquals("ModernGridView", content.getChildAt(0).getClass().getSimpleName());
        assertTrue(home != content.getChildAt(0));
    }

    private static String texts(Activity activity) {
        return RunApp.texts(activity.getWindow().getDecorView(), new StringBuilder()).toString();
    }
}
