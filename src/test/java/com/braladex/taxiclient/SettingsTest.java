/*
 * Tests that choices made on the settings screen change MainActivity's behaviour. The settings
 * screen is reached the way a user reaches it: a drawer entry is selected, and SettingsActivity is
 * built from the intent MainActivity started. Each test then changes one preference directly and
 * checks the effect. A theme change restarts the main window with a new status bar colour. The
 * exit-question checkbox decides whether Back at the root asks first or finishes. The speech mode
 * keeps text-to-speech silent through a whole ride.
 */
package com.braladex.taxiclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.speech.tts.TextToSpeech;

import com.braladex.taxiclient.activities.MainActivity;
import com.braladex.taxiclient.activities.SettingsActivity;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import app.core.TaxiApp;
import app.speech.TtsManager;
import app.ui.adapter.MenuAdapter;

public class SettingsTest extends AppTestBase {

    /**
     * Opens the settings screen from the drawer's settings item.
     */
    private SettingsActivity openSettings() {
        // The adapter is read as MenuAdapter so that entries can be matched by title resource
        // rather than by displayed text.
        MenuAdapter menuAdapter = (MenuAdapter) ((android.widget.ListView) activity.findViewById(app.core.ViewIds.navigationList)).getAdapter();
        for (int i = 0; i < menuAdapter.getCount(); i++) {
            MenuAdapter.MenuEntry item = menuAdapter.getEntry(i);
            // Every entry whose titleRes is StringRes.menuCities is selected; the loop does not
            // stop at the first, and the assertion below checks that SettingsActivity was what got
            // started.
            if (item != null && item.titleRes == app.core.StringRes.menuCities) {
                activity.onItemSelected(item);
            }
        }
        pump();
        // Takes the first started intent, so nothing else may have been started earlier in the
        // test.
        assertEquals(SettingsActivity.class.getName(), started.get(0).getComponent().getClassName());
        // Runs SettingsActivity from that same intent up to resumed, so its preferences exist for
        // findPreference.
        return Robolectric.buildActivity(SettingsActivity.class, started.get(0)).setup().get();
    }

    @Test
    public void themeChangeRestartsMainWindowInNewColours() {
        launch();
        // The status bar colour under the default theme; after the switch to Dark it must become
        // 0xFF263238.
        assertEquals(0xFFFFA000, activity.getWindow().getStatusBarColor());
        SettingsActivity settings = openSettings();
        ((ListPreference) settings.findPreference("pref_key_theme")).setValue("Dark");

        MainActivity old = activity;
        // Pausing and resuming is what makes MainActivity notice the new theme; the wait ends when
        // the activity field no longer points at the old instance.
        controller.pause().resume();
        waitUntil(() -> activity != old);
        assertTrue(old.isFinishing());
        assertEquals(0xFF263238, activity.getWindow().getStatusBarColor());
    }

    @Test
    public void exitQuestionAtRootFollowsSetting() {
        launch();
        // At the root, Back with the question enabled shows a dialog and leaves the activity
        // running.
        activity.onBackPressed();
        Dialog question = ShadowDialog.getLatestDialog();
        assertTrue(question.isShowing());
        assertFalse(activity.isFinishing());
        question.dismiss();

        SettingsActivity settings = openSettings();
        ((CheckBoxPreference) settings.findPreference("pref_on_exit_question")).setChecked(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Same dialog as before: with the setting off, the second Back finished the activity
        // without showing a new one.
        assertSame(question, ShadowDialog.getLatestDialog());
    }

    @Test
    public void speechOffKeepsStatusChangesSilent() {
        // Added before launch so the shadow engine reports Russian as available when the app sets
        // up speech.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ru"));
        launch();
        // The private engine is read by reflection so that its shadow can be asked later what was
        // spoken.
        TextToSpeech tts = ReflectionHelpers.getField(TtsManager.getInstance(), "tts");
        // Initialisation is completed by hand with SUCCESS, after which isReady must be true.
        TtsManager.getInstance().onInit(TextToSpeech.SUCCESS);
        assertTrue(TtsManager.getInstance().isReady());

        SettingsActivity settings = openSettings();
        ((ListPreference) settings.findPreference(settings.getString(R.string.pref_key_speech_mode))).setValue("sound");
        register("+77015550020");
        order("проспект Республики 24", "улица Кенесары 40");
        // The car is assigned at the second step; the order ends at the sixth.
        int[] turns = {0};
        waitUntil(() -> {
            // An update is requested on the first poll and then every tenth (0, 10, 20...), so the
            // server's order steps keep arriving.
            if (turns[0]++ % 10 == 0) {
                TaxiApp.orderManager.requestUpdate();
            }
            // The wait ends when the session has no trips left, that is, when the finished order
            // has gone.
            return !TaxiApp.session.hasTrips();
        });
        // Not one utterance over all the status changes of the ride.
        assertTrue(shadowOf(tts).getSpokenTextList().isEmpty());
        TtsManager.getInstance().shutdown();
    }
}
