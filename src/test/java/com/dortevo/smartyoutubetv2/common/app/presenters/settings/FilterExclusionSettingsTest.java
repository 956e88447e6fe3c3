package com.dortevo.smartyoutubetv2.common.app.presenters.settings;

import static com.dortevo.smartyoutubetv2.tv.ui.dialogs.DialogScreen.click;
import static com.dortevo.smartyoutubetv2.tv.ui.dialogs.DialogScreen.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dortevo.smartyoutubetv2.common.prefs.CollaborationsData;
import com.dortevo.smartyoutubetv2.common.prefs.FilterExclusionData;
import com.dortevo.smartyoutubetv2.common.prefs.WatchLaterData;
import com.dortevo.smartyoutubetv2.tv.ui.dialogs.AppDialogActivity;
import com.dortevo.smartyoutubetv2.tv.ui.dialogs.DialogScreen;
import com.dortevo.smartyoutubetv2.tv.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class) // the program's skins and screens
public class FilterExclusionSettingsTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void listsHidingFiltersAndTellsOnlyOfARealChange() throws Exception {
        DialogScreen.useSkin(0);
        CollaborationsData.instance(mApp).setMode(2);
        WatchLaterData.instance(mApp).setMode(0);
        int[] changes = {0};

        // A box ticked and unticked again is no change
        FilterExclusionSettingsPresenter.instance(mApp).show("UCkitchenlab", "Kitchen Lab", () -> changes[0]++);
        ActivityController<AppDialogActivity> dialog = DialogScreen.openStarted(AppDialogActivity.class);
        List<String> shown = texts(dialog.get());
        assertTrue(shown.contains("Collaborations"));
        assertFalse(shown.contains("Watch later"));
        click(dialog.get(), "Collaborations");
        click(dialog.get(), "Collaborations");
        dialog.get().finish();
        dialog.pause().stop().destroy();
        assertEquals(0, changes[0]);

        FilterExclusionSettingsPresenter.instance(mApp).show("UCkitchenlab", "Kitchen Lab", () -> changes[0]++);
        dialog = DialogScreen.openStarted(AppDialogActivity.class);
        click(dialog.get(), "Collaborations");
        dialog.get().finish();
        dialog.pause().stop().destroy();
        assertEquals(1, changes[0]);
        assertTrue(FilterExclusionData.instance(mApp).isExcluded(1, "UCkitchenlab", "Kitchen Lab"));
    }
}
