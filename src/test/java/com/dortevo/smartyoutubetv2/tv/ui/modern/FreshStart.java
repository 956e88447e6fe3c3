package com.dortevo.smartyoutubetv2.tv.ui.modern;

import android.app.Application;

import com.dortevo.smartyoutubetv2.common.app.views.ViewManager;
import com.dortevo.smartyoutubetv2.tv.ui.skin.SkinRegistry;

import java.lang.reflect.Field;

/**
 * Test helper: the singletons that outlive a test's Application (earlier test classes' included)
 * start again as in a new process, and the skin registry maps the screens into the new ViewManager.
 */
public final class FreshStart {
    private FreshStart() {
    }

    public static void apply(Application app, Class<?>... presenters) throws ReflectiveOperationException {
        reset(ViewManager.class);
        for (Class<?> presenter : presenters) {
            reset(presenter);
        }
        SkinRegistry.instance().init(app);
    }

    private static void reset(Class<?> singleton) throws ReflectiveOperationException {
        Field instance = singleton.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
