package com.dortevo.smartyoutubetv2.tv.ui.dialogs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortevo.smartyoutubetv2.common.app.views.ViewManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helper: opens the screen the app started last and reads or clicks its texts. */
public final class DialogScreen {
    private DialogScreen() {
    }

    /**
     * Registers screens for view interfaces, as the skin registry does at start, in a ViewManager
     * of this test's Application (the singleton would keep starting screens from an earlier test's).
     */
    public static void register(Object... viewsAndActivities) throws ReflectiveOperationException {
        Field instance = ViewManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        ViewManager viewManager = ViewManager.instance(RuntimeEnvironment.getApplication());
        for (int i = 0; i < viewsAndActivities.length; i += 2) {
            viewManager.register((Class<?>) viewsAndActivities[i], (Class<? extends Activity>) viewsAndActivities[i + 1], null);
        }
    }

    public static <T extends Activity> ActivityController<T> openStarted(Class<T> activityClass) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(activityClass.getName())) {
            throw new AssertionError("not started: " + activityClass.getSimpleName() + ", got " + intent);
        }
        return Robolectric.buildActivity(activityClass, intent).setup();
    }

    /** Runs the main looper until the condition holds (background work posts its results there). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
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
        View root = activity.findViewById(android.R.id.content);
        View found = find(root, text, false);
        if (found == null) {
            found = find(root, text, true);
        }
        if (found == null) {
            throw new AssertionError("no \"" + text + "\" in " + texts(activity));
        }
        return found;
    }

    /** A text equal to the given one, or (prefix) starting with it, as an option's title above its description. */
    private static View find(View view, String text, boolean prefix) {
        String shown = view instanceof TextView ? ((TextView) view).getText().toString() : null;
        if (shown != null && (prefix ? shown.startsWith(text) : shown.equals(text))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, prefix);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the text's row: the text itself or the nearest clickable view around it. */
    public static void click(Activity activity, String text) {
        View view = find(activity, text);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }
}
