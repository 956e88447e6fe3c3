package com.dortevo.smartyoutubetv2.tv.ui.dialogs;

import static com.dortevo.smartyoutubetv2.tv.ui.dialogs.DialogScreen.click;
import static com.dortevo.smartyoutubetv2.tv.ui.dialogs.DialogScreen.find;
import static com.dortevo.smartyoutubetv2.tv.ui.dialogs.DialogScreen.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.CompoundButton;

import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.UiOptionItem;
import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter;
import com.dortevo.smartyoutubetv2.common.utils.AppDialogUtil;
import com.dortevo.smartyoutubetv2.tv.MainApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class) // the program's skins and screens
public class AppDialogTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void registerDialog() {
        DialogScreen.useSkin(0);
    }

    @After
    public void closeDialog() {
        AppDialogPresenter.instance(mApp).closeDialog();
    }

    @Test
    public void dialogOpensWithItsCategoriesAndRunsOptions() throws Exception {
        AppDialogPresenter presenter = AppDialogPresenter.instance(mApp);
        boolean[] switched = {false};
        String[] picked = {null};
        presenter.appendSingleSwitch(UiOptionItem.from("Autoplay", option -> switched[0] = option.isSelected(), false));
        presenter.appendRadioCategory("Quality", Arrays.asList(
                UiOptionItem.from("High", option -> picked[0] = "High", true),
                UiOptionItem.from("Low", option -> picked[0] = "Low")));
        presenter.showDialog("Player");

        AppDialogActivity activity = DialogScreen.openStarted(AppDialogActivity.class).get();
        assertTrue(presenter.isDialogShown());
        assertEquals(Arrays.asList("Player", "Autoplay", "Quality", "High", "Low"), texts(activity));

        click(activity, "Autoplay");
        click(activity, "Low");
        assertTrue(switched[0]);
        assertEquals("Low", picked[0]);
        assertTrue(((CompoundButton) find(activity, "Low")).isChecked());
        assertFalse(((CompoundButton) find(activity, "High")).isChecked());

        presenter.closeDialog();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stackedDialogsGoBackAndConfirmRuns() throws Exception {
        boolean[] confirmed = {false};
        boolean[] dismissed = {false};
        AppDialogPresenter presenter = AppDialogPresenter.instance(mApp);
        presenter.appendSingleButton(UiOptionItem.from("Forget", option ->
                AppDialogUtil.showConfirmationDialog(mApp, "Forget the server?", () -> confirmed[0] = true)));
        presenter.showDialog("Server", () -> dismissed[0] = true);
        ActivityController<AppDialogActivity> controller = DialogScreen.openStarted(AppDialogActivity.class);
        AppDialogActivity activity = controller.get();

        click(activity, "Forget");
        assertTrue(texts(activity).contains("Forget the server?"));
        click(activity, mApp.getString(android.R.string.cancel));
        assertTrue(texts(activity).contains("Forget"));
        assertFalse(confirmed[0]);

        click(activity, "Forget");
        click(activity, mApp.getString(android.R.string.ok));
        assertTrue(confirmed[0]);
        assertEquals(Arrays.asList("Server", "Forget"), texts(activity));

        activity.onBackPressed();
        controller.pause().stop().destroy();
        assertTrue(dismissed[0]);
        assertFalse(presenter.isDialogShown());
    }
}
