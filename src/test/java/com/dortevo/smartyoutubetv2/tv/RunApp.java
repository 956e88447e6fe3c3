package com.dortevo.smartyoutubetv2.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dortevo.sharedutils.prefs.GlobalPreferences;
import com.dortevo.smartyoutubetv2.common.exoplayer.TestDecoders;
import com.dortevo.smartyoutubetv2.common.misc.Skins;
import com.dortevo.smartyoutubetv2.common.prefs.MainUIData;
import com.dortevo.youtubeapi.common.helpers.ApiClient;
import com.dortevo.youtubeapi.service.YouTubeMediaItemService;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import stubserver.DnsResponder;
import stubserver.DnsRoutes;
import stubserver.NsdHost;
import stubserver.StubServer;
import stubserver.SubmitRoutes;

/**
 * The start command (the host's part only; not part of `mvn test`, its name matches no Surefire
 * include). Starts the stand-in server, points the app at it, starts the manifest's launcher on a
 * 960x540 TV screen, follows the Activities it starts, lets the main looper run, presses the keys
 * given and saves a PNG after each step, printing the Activity, the focused view, the texts and the toasts shown:
 *   mvn -q test -Dtest=RunApp [-Dskin=classic|modern|hybrid] [-Dkeys=DPAD_DOWN,DPAD_RIGHT,DPAD_CENTER] [-Dout=target/screens] [-Dwait=3000]
 *       [-Ddns=system|custom|doh]
 * A skin given is picked as in Settings > Interface before the launcher starts. A key named LONG_ (LONG_DPAD_CENTER)
 * is held down past the long-press time, as a remote's held button.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = MainApplication.class, qualifiers = "w960dp-h540dp-land-television-mdpi")
public class RunApp {
    private static Activity sActivity;
    private static DnsResponder sDns;
    private static int sToastsSeen;
    /** The open screens, the top last: the one below comes back when the top one closes. */
    private static final List<ActivityController<? extends Activity>> sOpen = new ArrayList<>();

    @Test
    public void run() throws Exception {
        StubServer server = StubServer.start(0);
        NsdHost.announce(RuntimeEnvironment.getApplication(), "_eestorage._tcp", "Stand-in storage", URI.create(server.getBaseUrl()).getPort());
        try {
            long wait = Long.parseLong(System.getProperty("wait", "3000"));
            // Frames run as the clock advances (as on a screen): an endless animation such as the player title's
            // marquee would otherwise keep an "idle until nothing is left" loop drawing frames forever.
            ShadowChoreographer.setPaused(true);
            pickSkin(System.getProperty("skin", ""));
            start(server);
            idle(wait);
            File dir = new File(System.getProperty("out", "target/screens"));
            dir.mkdirs();
            snap(new File(dir, "0-start.png"));
            snap(new File("target/screen.png"));
            int step = 1;
            for (String key : System.getProperty("keys", "").split(",")) {
                if (key.isBlank()) continue;
                boolean held = key.trim().startsWith("LONG_");
                press(KeyEvent.keyCodeFromString("KEYCODE_" + key.trim().replaceFirst("^LONG_", "")), held);
                idle(wait);
                snap(new File(dir, step++ + "-" + key.trim() + ".png"));
            }
        } finally {
            System.out.println("[RunApp] DNS questions the stand-ins answered: " + DnsResponder.getLog());
            if (sDns != null) sDns.stop();
            server.stop();
        }
    }

    /** Picks the skin of that name (as Settings > Interface does); none given keeps the stored one. */
    public static void pickSkin(String name) {
        Application app = RuntimeEnvironment.getApplication();
        for (int id : Skins.getSkinIds()) {
            if (app.getString(Skins.getSkinNameResId(id)).equalsIgnoreCase(name)) {
                MainUIData.instance(app).setSkinId(id);
                Skins.applyPickedSkin(app);
            }
        }
    }

    /**
     * Points the app at the stand-in and starts the launcher; returns the Activity on top. With
     * -Ddns=custom or -Ddns=doh the service gets a name only the DNS stand-ins know (the resolver
     * reads "localhost" from the hosts file), and the DNS settings point at them.
     */
    public static Activity start(StubServer server) {
        System.setProperty("release_notes_url", server.getBaseUrl() + "/repos/dortevo/tvclient/releases");
        System.setProperty("submit_data_url", server.getBaseUrl() + SubmitRoutes.PATH);
        System.setProperty(YouTubeMediaItemService.AISLIST_URL_PROPERTY, server.getBaseUrl());
        TestDecoders.install(); // the device's decoders for the stand-in's media
        Application app = RuntimeEnvironment.getApplication();
        String dns = System.getProperty("dns", "system");
        System.setProperty(ApiClient.BASE_URL_PROPERTY, dns.equals("system") ? server.getBaseUrl() : server.getBaseUrl().replace("127.0.0.1", "videoservice.stub.test"));
        if (!dns.equals("system")) {
            GlobalPreferences prefs = GlobalPreferences.instance(app);
            prefs.setPreferredDnsType(6); // custom
            prefs.setPreferredDnsProtocol(dns.equals("doh") ? 1 : 0);
            try {
                if (dns.equals("doh")) {
                    prefs.setCustomDohUrl(DnsRoutes.startHttps());
                } else {
                    sDns = DnsResponder.start();
                    prefs.setCustomDnsPrimary(sDns.getAddress());
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        Intent intent = app.getPackageManager().getLeanbackLaunchIntentForPackage(app.getPackageName());
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false); // a TV has no touch screen
        sOpen.clear();
        sToastsSeen = 0;
        sActivity = open(intent);
        idle(0);
        return sActivity;
    }

    /** Runs the main looper (its clock too) for that long, following the Activities started meanwhile. */
    public static Activity idle(long ms) {
        return idleUntil(() -> false, ms);
    }

    /** As idle, but stops as soon as the condition holds. */
    public static Activity idleUntil(BooleanSupplier done, long maxMs) {
        long end = System.currentTimeMillis() + maxMs;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                long opening = System.currentTimeMillis();
                sActivity = open(next);
                end += System.currentTimeMillis() - opening; // opening a screen takes none of the wait
            } else if (sActivity.isFinishing()) {
                back();
            }
            sleep();
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end);
        return sActivity;
    }

    public static void press(int code) {
        press(code, false);
    }

    /**
     * A key press as ViewRootImpl delivers it: to the Activity, then, if nobody took it, D-pad focus moves.
     * A held key stays down while the main looper runs past the long-press time.
     */
    public static void press(int code, boolean held) {
        Activity a = sActivity;
        if (!a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code))) {
            int dir = code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT
                    : code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN : 0;
            View focused = a.getWindow().getDecorView().findFocus();
            View next = dir == 0 || focused == null ? null : focused.focusSearch(dir);
            if (next != null) next.requestFocus(dir);
        }
        if (held) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    public static Activity current() {
        return sActivity;
    }

    public static void snap(File png) throws Exception {
        View root = sActivity.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[RunApp] " + png + "  activity: " + sActivity.getClass().getSimpleName()
                + "  focus: " + describe(root.findFocus()) + "  texts: " + texts(root, new StringBuilder()));
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; sToastsSeen < toasts.size(); sToastsSeen++) {
            System.out.println("[RunApp] toast: \"" + ReflectionHelpers.getField(Shadow.extract(toasts.get(sToastsSeen)), "text") + "\"");
        }
    }

    /** The visible texts, each in quotes. */
    public static StringBuilder texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return sb;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append('"').append(((TextView) v).getText()).append("\" ");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
        return sb;
    }

    /** Closes the open screens, the top first (a player left playing would go on in later tests). */
    public static void closeAll() {
        for (int i = sOpen.size() - 1; i >= 0; i--) {
            sOpen.get(i).close();
        }
        sOpen.clear();
    }

    /** The top screen closed: the nearest open one below it resumes. */
    private static void back() {
        while (sOpen.size() > 1 && sOpen.get(sOpen.size() - 1).get().isFinishing()) {
            sOpen.remove(sOpen.size() - 1).close();
        }
        ActivityController<? extends Activity> top = sOpen.get(sOpen.size() - 1);
        if (top.get() != sActivity && !top.get().isFinishing()) {
            sActivity = top.resume().get();
        }
    }

    private static Activity open(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            if (!sOpen.isEmpty() && !sActivity.isFinishing()) {
                sOpen.get(sOpen.size() - 1).pause(); // covered by the new screen
            }
            sOpen.add(Robolectric.buildActivity(cls, intent).setup());
            return sOpen.get(sOpen.size() - 1).get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String describe(View v) {
        if (v == null) return "none";
        String id = v.getId() == View.NO_ID ? "" : "#" + v.getResources().getResourceEntryName(v.getId());
        return v.getClass().getSimpleName() + id + (v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "");
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
