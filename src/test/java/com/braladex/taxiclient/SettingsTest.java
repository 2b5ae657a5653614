package com.braladex.taxiclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import com.braladex.taxiclient.activities.MainActivity;
import com.braladex.taxiclient.activities.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import app.ui.adapter.MenuAdapter;

public class SettingsTest extends AppTestBase {

    /**
     * Opens the settings screen from the drawer's settings item.
     */
    private SettingsActivity openSettings() {
        MenuAdapter menuAdapter = (MenuAdapter) ((android.widget.ListView) activity.findViewById(app.core.ViewIds.navigationList)).getAdapter();
        for (int i = 0; i < menuAdapter.getCount(); i++) {
            MenuAdapter.MenuItem2 item = menuAdapter.getEntry(i);
            if (item != null && item.titleRes == app.core.StringRes.menuCities) {
                activity.onItemSelected(item);
            }
        }
        pump();
        assertEquals(SettingsActivity.class.getName(), started.get(0).getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, started.get(0)).setup().get();
    }

    @Test
    public void themeChangeRestartsMainWindowInNewColours() {
        launch();
        assertEquals(0xFFFFA000, activity.getWindow().getStatusBarColor());
        SettingsActivity settings = openSettings();
        ((ListPreference) settings.findPreference("pref_key_theme")).setValue("Dark");

        MainActivity old = activity;
        controller.pause().resume();
        waitUntil(() -> activity != old);
        assertTrue(old.isFinishing());
        assertEquals(0xFF263238, activity.getWindow().getStatusBarColor());
    }

    @Test
    public void exitQuestionAtRootFollowsSetting() {
        launch();
        activity.onBackPressed();
        Dialog question = ShadowDialog.getLatestDialog();
        assertTrue(question.isShowing());
        assertFalse(activity.isFinishing());
        question.dismiss();

        SettingsActivity settings = openSettings();
        ((CheckBoxPreference) settings.findPreference("pref_on_exit_question")).setChecked(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertSame(question, ShadowDialog.getLatestDialog());
    }
}
