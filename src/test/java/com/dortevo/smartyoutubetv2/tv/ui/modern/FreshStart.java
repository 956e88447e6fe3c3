package com.dortevo.smartyoutubetv2.tv.ui.modern;

import com.dortevo.smartyoutubetv2.common.app.views.ViewManager;
import com.dortevo.smartyoutubetv2.tv.ui.dialogs.DialogScreen;
import com.dortevo.smartyoutubetv2.tv.ui.skin.SkinRegistry;

import java.lang.reflect.Field;
import java.util.Set;

/**
 * Test helper: the singletons that outlive a test's Application (earlier test classes' included)
 * start again as in a new process, and the modern skin maps the screens into the new ViewManager.
 */
public final class FreshStart {
    private FreshStart() {
    }

    public static void apply(Class<?>... presenters) throws ReflectiveOperationException {
        reset(ViewManager.class);
        // Screens of earlier tests' Applications are not open in this one (a skin switch would finish them)
        Field live = SkinRegistry.class.getDeclaredField("mActivities");
        live.setAccessible(true);
        ((Set<?>) live.get(SkinRegistry.instance())).clear();
        reset(presenters);
        DialogScreen.useSkin(1); // the modern skin, whichever an earlier test picked
    }

    /** Drops the singletons' instances (their sInstance), as a new process starts without them. */
    public static void reset(Class<?>... singletons) throws ReflectiveOperationException {
        for (Class<?> singleton : singletons) {
            Field instance = singleton.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }
}
