/*
 * Base for content screens. Each subclass returns a ContentConfig from createConfig, which
 * onCreateView reads to pad the container for the toolbar, inflate the layout and call
 * onContentInflated. onActivityCreated then applies the same config to the MainActivity toolbar.
 * The keyboard is hidden on view creation and on pause, and helper methods wrap title, keyboard
 * and UI-thread calls.
 */
package com.braladex.taxiclient.fragments;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.braladex.taxiclient.activities.MainActivity;
import com.braladex.taxiclient.utils.ColorCache;
import com.braladex.taxiclient.utils.DrawableCache;
import com.braladex.taxiclient.utils.Navigator;
import com.braladex.taxiclient.utils.ThemeUtils;
import app.core.AttrIds;
import app.core.DrawableRes;
import app.core.TaxiApp;
import app.util.AppUtils;

// Конфигурация тулбара через ContentConfig
public abstract class BaseContentFragment extends BaseListenerFragment {

    /**
     * layoutId names the layout to inflate. A non-zero titleId shows the toolbar and a zero
     * titleId hides it. showBack is passed to animateDrawerMode.
     */
    public class ContentConfig {
        public int layoutId;
        public int titleId;
        public boolean showBack;

        public boolean hasTitle() {
            return titleId != 0;
        }
    }

    /**
     * Set in onCreateView. applyToolbarConfig reads it and relies on the fragment lifecycle
     * running onCreateView before onActivityCreated.
     */
    private ContentConfig config;

    protected abstract ContentConfig createConfig();

    @Override
    public void onPause() {
        // Hides the soft keyboard every time onPause runs, before the base class handles it.
        Navigator.hideKeyboard();
        super.onPause();

    }

    @Override
    public void onResume() {

        super.onResume();
    }

    /**
     * Does nothing if getActivity() returns null. Any exception is only logged, so callers get no failure
     * signal.
     */
    protected void runOnUiThreadSafely(Runnable action) {
        try {
            Activity activity = getActivity();
            if(activity == null) return;
            activity.runOnUiThread(action);
        } catch (Exception ex) {
            AppUtils.logDebug(ex.getMessage());
        }
    }

    protected void setTitles(String title, String subtitle) {
        // Assumes getActivity() is an AppCompatActivity. A null result skips both titles.
        AppCompatActivity a = (AppCompatActivity) getActivity();
        if(a != null) {
            a.getSupportActionBar().setTitle(title);
            a.getSupportActionBar().setSubtitle(subtitle);
        }
    }

    protected void showKeyboard(EditText input) {
        // getActivity() must not be null here, so call this only while the activity is available.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);

        input.requestFocus();
        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        input.setCursorVisible(true);
    }

    // Конфигурация тулбара через ContentConfig
    protected void applyToolbarConfig() {
        // Assumes the host is MainActivity; a null activity skips every toolbar change. With a
        // title, a tinted back icon at full alpha is set and the toolbar shown. With titleId 0,
        // the indicator is cleared and the toolbar hidden.
        MainActivity a = (MainActivity) getActivity();
        if (a != null) {
            a.getSupportActionBar().setTitle(config.titleId);
            a.getSupportActionBar().setSubtitle(null);
            if (config.hasTitle()) {
                Drawable icon = DrawableCache.getTintedDrawable(DrawableRes.iconBack, ColorCache.getColor(AttrIds.accentColor));
                icon.setAlpha(0xff);
                a.getSupportActionBar().setHomeAsUpIndicator(icon);
                a.setToolbarVisible(true);
                a.animateDrawerMode(config.showBack);
            } else {
                a.getSupportActionBar().setHomeAsUpIndicator(null);
                a.setToolbarVisible(false);
            }
        }
    }

    // При смене состояния открываем текущий заказ авторизованному пользователю
    @Override
    public void onStatusChanged(int state) {
        super.onStatusChanged(state);
        // Only states 8 and 12 trigger this, and only for a session with a phone number. The order
        // screens are excluded so they do not open the current order over themselves.
        if ((state == 8 || state == 12) && !(this instanceof OrderFragment) && !(this instanceof OrderListFragment) && TaxiApp.session.hasPhoneNumber()) {
            Navigator.openCurrentOrder();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The toolbar is configured before the base onActivityCreated runs.
        applyToolbarConfig();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        config = createConfig();
        if(config.hasTitle()) {
            // With a title, the container is padded by the toolbar height so the content starts
            // below it; without one the padding is reset to zero.
            container.setPadding(0, ThemeUtils.getToolbarHeight(), 0, 0);
        } else {
            container.setPadding(0, 0,0, 0);
        }
        View res = inflater.inflate(config.layoutId, container, false);
        onContentInflated(res);

        Navigator.hideKeyboard();
        return res;
    }

    protected void onContentInflated(View res) {

    }

    @Override
    public boolean onBackPressed() {
        // By default this fragment does not consume the back press.
        return false;
    }
}
