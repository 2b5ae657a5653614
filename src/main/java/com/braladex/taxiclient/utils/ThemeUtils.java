/*
 * Resolves and applies the user-selected theme. The theme name is read from default shared
 * preferences, with a string resource as fallback, and mapped to a style named "AppTheme.<name>".
 * applyTheme sets that style on an activity and colours the system bars, resolveThemeColor reads
 * single colour attributes from it for ColorCache, and resetTheme clears the colour and drawable
 * caches before setting it on the application context. restartIfThemeChanged compares an earlier
 * style id with the current one and recreates the activity when they differ.
 */
package com.braladex.taxiclient.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;

import app.core.AttrIds;
import app.core.DimenRes;
import app.core.DrawableRes;
import app.core.Preferences;
import app.core.StringRes;
import app.core.TaxiApp;
import app.core2.AppContext;

public class ThemeUtils {

    // фон с наложением цвета из темы
    public static void applyTintBackground(View panelView) {
        // A new mutated copy is made on each call, not taken from DrawableCache, so the MULTIPLY
        // filter tints only this view's background.
        Context context = AppContext.getContext();
        Drawable background = context.getResources().getDrawable(DrawableRes.panelBackground).mutate();
        PorterDuffColorFilter filter = new PorterDuffColorFilter(ColorCache.getColor(AttrIds.panelColor), PorterDuff.Mode.MULTIPLY);
        background.setColorFilter(filter);
        panelView.setBackgroundDrawable(background);
    }

    // перезапустить активити, если после старта приложения тему изменили.

    public static void restartIfThemeChanged(Activity activity, int oldTheme) {
        // Nothing happens while the style id is unchanged; otherwise the caches are reset before
        // the new instance starts, so it resolves colours from the new theme.
        final int newTheme = ThemeUtils.getThemeStyleId();
        if (oldTheme == newTheme) {
            return;
        }

        ThemeUtils.resetTheme();
        Class<? extends Activity> activityClass = activity.getClass();
        Intent intent = new Intent(activity, activityClass);
        // The restarted activity stays on the back stack; finish() removes the old one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);
        activity.finish();
    }

    public static int getToolbarHeight() {
        return TaxiApp.getDimenPx(DimenRes.toolbarHeight);
    }

    public static int resolveThemeColor(int themeAttrid) {
        Context context = AppContext.getContext();
        try {
            // если тема не найдена в ресурсах, берётся тема приложения
            int activeTheme = getThemeStyleId();
            if (activeTheme==0) {
                PackageManager pm = context.getPackageManager();
                activeTheme = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).applicationInfo.theme;
            }
            // Attributes are read from the chosen style id through the app context's theme; a
            // missing attribute gives the default 0.
            TypedArray attributes = context.getTheme().obtainStyledAttributes(activeTheme, new int[]{ themeAttrid });
            int color = attributes.getColor(0, 0);
            attributes.recycle();
            return color;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static int getThemeStyleId() {
        Context context = AppContext.getContext();
        // Returns 0 when the package has no style by that name, for instance a saved name with no
        // matching AppTheme style.
        return context.getResources().getIdentifier("AppTheme."+getSavedThemeName(), "style", AppContext.getContext().getPackageName());
    }

    public static String getSavedThemeName() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
        // The fallback name comes from a string resource, so the default theme is chosen in
        // resources, not here.
        return sharedPref.getString("pref_key_theme", AppContext.getResourceString(StringRes.defaultTheme));
    }

    // установка темы на активити
    public static int applyTheme(Activity activity) {
        // A return of 0 means no style was set: either there is no activity or no style matched,
        // and in the second case the bars are still coloured.
        if (activity == null) return 0;
        int resId = getThemeStyleId();
        if (resId!=0) {
            activity.setTheme(resId);
        }
        // Runs after setTheme; the bar colours come from ColorCache, which resolves against the
        // saved style.
        applyStatusBar(activity);
        return resId;
    }

    @SuppressLint({"InlinedApi", "NewApi"})
    private static void applyStatusBar(Activity activity) {
        // Status and navigation bar colours can only be set from API 21; earlier versions keep the
        // system defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setStatusBarColor(ColorCache.getColor(AttrIds.statusBarColor));
            // The navigation bar takes the status bar colour only when that preference is on,
            // otherwise black.
            activity.getWindow().setNavigationBarColor(Preferences.isNavBarColorEnabled()?ColorCache.getColor(AttrIds.statusBarColor):Color.BLACK);
        }
    }

    public static void resetTheme() {
        // Caches are cleared first so later lookups resolve against the new theme.
        ColorCache.clear();
        DrawableCache.clearCaches();
        int resId = getThemeStyleId();
        if (resId == 0) return;
        Context context = AppContext.getContext();
        // Sets the saved style on the application context, so its theme follows the user's choice.
        context.setTheme(resId);
    }
}
