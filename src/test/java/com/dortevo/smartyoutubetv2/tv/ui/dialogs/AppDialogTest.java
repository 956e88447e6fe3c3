package com.dortevo.smartyoutubetv2.tv.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.UiOptionItem;
import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter;
import com.dortevo.smartyoutubetv2.common.app.views.AppDialogView;
import com.dortevo.smartyoutubetv2.common.app.views.ViewManager;
import com.dortevo.smartyoutubetv2.common.utils.AppDialogUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppDialogTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void registerDialog() {
        // What the skin registry does at start for the classic skin
        ViewManager.instance(mApp).register(AppDialogView.class, AppDialogActivity.class, null);
    }

    @Test
    public void dialogOpensWithItsCategoriesAndRunsOptions() {
        AppDialogPresenter presenter = AppDialogPresenter.instance(mApp);
        boolean[] switched = {false};
        String[] picked = {null};
        presenter.appendSingleSwitch(UiOptionItem.from("Autoplay", option -> switched[0] = option.isSelected(), false));
        presenter.appendRadioCategory("Quality", Arrays.asList(
                UiOptionItem.from("High", option -> picked[0] = "High", true),
                UiOptionItem.from("Low", option -> picked[0] = "Low")));
        presenter.showDialog("Player");

        AppDialogActivity activity = open().get();
        assertTrue(presenter.isDialogShown());
        View root = activity.findViewById(android.R.id.content);
        assertEquals(Arrays.asList("Player", "Autoplay", "Quality", "High", "Low"), texts(root, new ArrayList<>()));

        find(root, "Autoplay").performClick();
        find(root, "Low").performClick();
        assertTrue(switched[0]);
        assertEquals("Low", picked[0]);
        assertTrue(((CompoundButton) find(root, "Low")).isChecked());
        assertFalse(((CompoundButton) find(root, "High")).isChecked());

        presenter.closeDialog();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stackedDialogsGoBackAndConfirmRuns() {
        boolean[] confirmed = {false};
        boolean[] dismissed = {false};
        AppDialogPresenter presenter = AppDialogPresenter.instance(mApp);
        presenter.appendSingleButton(UiOptionItem.from("Forget", option ->
                AppDialogUtil.showConfirmationDialog(mApp, "Forget the server?", () -> confirmed[0] = true)));
        presenter.showDialog("Server", () -> dismissed[0] = true);
        ActivityController<AppDialogActivity> controller = open();
        View root = controller.get().findViewById(android.R.id.content);

        find(root, "Forget").performClick();
        assertTrue(texts(root, new ArrayList<>()).contains("Forget the server?"));
        find(root, mApp.getString(android.R.string.cancel)).performClick();
        assertTrue(texts(root, new ArrayList<>()).contains("Forget"));
        assertFalse(confirmed[0]);

        find(root, "Forget").performClick();
        find(root, mApp.getString(android.R.string.ok)).performClick();
        assertTrue(confirmed[0]);
        assertTrue(texts(root, new ArrayList<>()).contains("Forget"));

        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        assertTrue(dismissed[0]);
        assertFalse(presenter.isDialogShown());
    }

    private ActivityController<AppDialogActivity> open() {
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        return Robolectric.buildActivity(AppDialogActivity.class, intent).setup();
    }

    static List<String> texts(View view, List<String> out) {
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

    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
