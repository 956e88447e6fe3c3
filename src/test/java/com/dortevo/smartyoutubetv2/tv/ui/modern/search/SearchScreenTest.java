package com.dortevo.smartyoutubetv2.tv.ui.modern.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.dortevo.smartyoutubetv2.common.app.presenters.SearchPresenter;
import com.dortevo.smartyoutubetv2.common.prefs.SearchData;
import com.dortevo.smartyoutubetv2.common.prefs.common.DataSaverBase;
import com.dortevo.smartyoutubetv2.common.misc.Skins;
import com.dortevo.smartyoutubetv2.tv.MainApplication;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.RunApp;
import com.dortevo.smartyoutubetv2.tv.ui.modern.FreshStart;
import com.dortevo.smartyoutubetv2.tv.ui.dialogs.DialogScreen;
import com.dortevo.smartyoutubetv2.tv.ui.modern.dialogs.ModernDialogActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;
import stubserver.StubServer;

/** Search from the launcher: the top bar's search opens the search screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class, qualifiers = "w960dp-h540dp-land-television-mdpi")
public class SearchScreenTest {
    private StubServer mServer;

    @Before
    public void setUp() throws Exception {
        FreshStart.apply(SearchPresenter.class);
        mServer = StubServer.start(0);
    }

    @After
    public void tearDown() {
        mServer.stop();
        Skins.setProvider(null);
    }

    /** Typing shows the stand-in's suggestions, a submit shows matching results, a filter from the options dialog narrows them. */
    @Test
    public void suggestionsResultsAndFilter() throws Exception {
        Activity search = openSearch();
        EditText field = search.findViewById(R.id.modern_search_field);
        ViewGroup chips = search.findViewById(R.id.modern_search_suggestions);

        field.setText("space");
        RunApp.idleUntil(() -> chips.getChildCount() > 0, 5_000);
        assertEquals("space desk", ((TextView) chips.getChildAt(0).findViewById(R.id.modern_suggestion_text)).getText().toString());
        int shown = chips.getChildCount();
        chips.getChildAt(0).performLongClick(); // a long press removes the tag
        assertEquals(shown - 1, chips.getChildCount());

        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RunApp.idleUntil(() -> results(search).contains("Ten years of telescope images"), 5_000);
        assertTrue(results(search), results(search).contains("What the far side of the Moon hides"));
        assertFalse(results(search), results(search).contains("Growing tomatoes"));

        // Upload date "Today" from the search options: only the videos of the last 24 hours stay.
        search.findViewById(R.id.modern_search_filters).performClick();
        ActivityController<ModernDialogActivity> dialog = DialogScreen.openStarted(ModernDialogActivity.class);
        DialogScreen.click(dialog.get(), "Today");
        dialog.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        dialog.pause().stop().destroy();
        RunApp.idleUntil(() -> !results(search).contains("Ten years") && results(search).contains("What the far side"), 5_000);

        assertTrue(results(search), results(search).contains("What the far side of the Moon hides"));
        assertFalse(results(search), results(search).contains("Ten years of telescope images"));
        assertTrue(search.findViewById(R.id.modern_search_filters).isActivated());
    }

    /** An empty or blank query is not searched: the shown results stay. */
    @Test
    public void emptyQueryIsRefused() {
        Activity search = openSearch();
        EditText field = search.findViewById(R.id.modern_search_field);
        field.setText("bread");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RunApp.idleUntil(() -> results(search).contains("No-knead bread"), 5_000);
        long searches = searches();

        for (String query : new String[] {"", "   "}) {
            field.setText(query);
            field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            RunApp.idle(300);
        }

        assertEquals(searches, searches());
        assertTrue(results(search).contains("No-knead bread"));
    }

    /** Results that come after the search screen was left are dropped: no error reaches the app (it would crash). */
    @Test
    public void resultsAfterTheScreenWasLeft() {
        List<Throwable> crashes = new ArrayList<>();
        RxJavaPlugins.setErrorHandler(crashes::add);
        try {
            Activity search = openSearch();
            EditText field = search.findViewById(R.id.modern_search_field);
            field.setText("bread");
            field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            search.finish();
            RunApp.idleUntil(() -> searches() > 0, 5_000);
            RunApp.idle(1_000);
            assertEquals(new ArrayList<>(), crashes);
        } finally {
            RxJavaPlugins.setErrorHandler(null);
        }
    }

    /** Each recognizer the settings may pick hands its phrase to a search. */
    @Test
    public void eachVoicePathSearchesThePhrase() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.serviceInfo = new ServiceInfo();
        recognizer.serviceInfo.packageName = "test.recognizer";
        recognizer.serviceInfo.name = "test.recognizer.Service";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), recognizer);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Activity search = openSearch();

        // 0: the platform recognizer
        setRecognizer(0);
        search.findViewById(R.id.modern_search_mic).performClick();
        speak("rockets");
        RunApp.idleUntil(() -> results(search).contains("How rockets land themselves"), 5_000);
        assertTrue(results(search), results(search).contains("How rockets land themselves"));

        // 2: the speech library
        setRecognizer(2);
        search.findViewById(R.id.modern_search_mic).performClick();
        speak("moon");
        RunApp.idleUntil(() -> results(search).contains("What the far side of the Moon hides"), 5_000);
        assertFalse(results(search), results(search).contains("How rockets"));

        // 1: the recognizer intent, answered as its activity would
        setRecognizer(1);
        search.findViewById(R.id.modern_search_mic).performClick();
        Intent asked = shadowOf(app).getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        Intent answer = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("bread", "red")));
        shadowOf(search).receiveResult(asked, Activity.RESULT_OK, answer);
        RunApp.idleUntil(() -> results(search).contains("No-knead bread"), 5_000);
        assertTrue(results(search), results(search).contains("No-knead bread"));
        assertEquals("bread", ((EditText) search.findViewById(R.id.modern_search_field)).getText().toString());
    }

    private Activity openSearch() {
        RunApp.start(mServer);
        Activity browse = RunApp.idleUntil(() -> RunApp.texts(RunApp.current().getWindow().getDecorView(), new StringBuilder())
                .toString().contains("Growing tomatoes"), 20_000);
        browse.findViewById(R.id.modern_top_bar_search).performClick();
        return RunApp.idleUntil(() -> RunApp.current() instanceof ModernSearchActivity, 10_000);
    }

    private static void setRecognizer(int type) throws ReflectiveOperationException {
        Method setInt = DataSaverBase.class.getDeclaredMethod("setInt", int.class, int.class);
        setInt.setAccessible(true);
        setInt.invoke(SearchData.instance(RuntimeEnvironment.getApplication()), 10, type);
    }

    private static void speak(String phrase) {
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(phrase)));
        ((ShadowSpeechRecognizer) Shadow.extract(recognizer)).triggerOnResults(results);
    }

    private long searches() {
        return mServer.getLog().stream().filter(line -> line.startsWith("POST /youtubei/v1/search")).count();
    }

    private static String results(Activity search) {
        return RunApp.texts(search.findViewById(R.id.modern_search_results), new StringBuilder()).toString();
    }
}
