package com.dortevo.smartyoutubetv2.tv.ui.dialogs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter;
import com.dortevo.smartyoutubetv2.common.misc.MediaServiceManager;
import com.dortevo.smartyoutubetv2.common.prefs.MainUIData;
import com.dortevo.smartyoutubetv2.tv.ui.modern.FreshStart;
import com.dortevo.smartyoutubetv2.tv.ui.skin.SkinRegistry;
import com.dortevo.youtubeapi.common.helpers.ApiClient;
import com.dortevo.youtubeapi.service.YouTubeMediaItemService;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Test helper: opens the screen the app started last and reads or clicks its texts. */
public final class DialogScreen {
    private DialogScreen() {
    }

    /** Applies the skin (0 classic, 1 modern) as the program does at start. */
    public static void useSkin(int skinId) {
        Application app = RuntimeEnvironment.getApplication();
        MainUIData.instance(app).setSkinId(skinId);
        SkinRegistry.instance().init(app);
    }

    /**
     * The service's stand-in for a dialog test: the service and AiSList urls pointed at it, no account,
     * the classic skin; the dialog closed after the test.
     */
    public static class ServiceStandIn extends ExternalResource {
        private StubServer mServer;

        @Override
        protected void before() throws IOException, ReflectiveOperationException {
            mServer = StubServer.start(0);
            System.setProperty(ApiClient.BASE_URL_PROPERTY, mServer.getBaseUrl());
            System.setProperty(YouTubeMediaItemService.AISLIST_URL_PROPERTY, mServer.getBaseUrl());
            MediaServiceManager.instance().selectAccount(null);
            FreshStart.apply(AppDialogPresenter.class); // no dialog or screen left by an earlier test
            useSkin(0);
        }

        @Override
        protected void after() {
            System.clearProperty(YouTubeMediaItemService.AISLIST_URL_PROPERTY);
            AppDialogPresenter.instance(RuntimeEnvironment.getApplication()).closeDialog();
            mServer.stop();
        }
    }

    /**
     * Opens the next screen of that class that the app started, waiting for it a while (background
     * work may start it); screens of other classes started meanwhile are passed over.
     */
    public static <T extends Activity> ActivityController<T> openStarted(Class<T> activityClass) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] found = {null};
        waitFor(() -> {
            for (Intent intent; found[0] == null && (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activityClass.getName())) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        return Robolectric.buildActivity(activityClass, found[0]).setup();
    }

    /** Runs the main looper until the condition holds (background work posts its results there). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out; last message: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        }
    }

    public static List<String> texts(Activity activity) {
        return texts(activity.findViewById(android.R.id.content), new ArrayList<>());
    }

    private static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    public static View find(Activity activity, String text) {
        List<View> found = findAll(activity, text);
        if (found.isEmpty()) {
            throw new AssertionError("no \"" + text + "\" in " + texts(activity));
        }
        return found.get(0);
    }

    /** Views showing the text: those equal to it, then those starting with it (an option's title above its description). */
    private static List<View> findAll(Activity activity, String text) {
        List<View> found = new ArrayList<>();
        collect(activity.findViewById(android.R.id.content), text, false, found);
        collect(activity.findViewById(android.R.id.content), text, true, found);
        return found;
    }

    private static void collect(View view, String text, boolean prefix, List<View> found) {
        String shown = view instanceof TextView ? ((TextView) view).getText().toString() : null;
        if (shown != null && (prefix ? shown.startsWith(text) && !shown.equals(text) : shown.equals(text))) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text, prefix, found);
            }
        }
    }

    /** Clicks the text's row: the text itself or the nearest clickable view around it. */
    public static void click(Activity activity, String text) {
        for (View view : findAll(activity, text)) {
            while (!view.isClickable() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            if (view.isClickable()) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("nothing to click for \"" + text + "\" in " + texts(activity));
    }
}
