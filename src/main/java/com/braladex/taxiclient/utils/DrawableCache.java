/*
 * Caches tinted drawables keyed on drawable id and colour, plus one SRC_IN colour filter per
 * colour, in static maps shared by the whole process. getTintedDrawable loads and mutates a
 * drawable once per key and hands back the same instance afterwards; ThemeUtils.resetTheme clears
 * both maps when the theme changes.
 */
package com.braladex.taxiclient.utils;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

import app.core2.AppContext;

import java.util.HashMap;

// кеш окрашенных drawable
public class DrawableCache {
    private static HashMap<Integer,Drawable> drawableCache = new HashMap<>();
    private static HashMap<Integer,PorterDuffColorFilter> filterCache = new HashMap<>();

    public static void clearCaches() {
        drawableCache.clear();
        filterCache.clear();
    }

    public static Drawable getTintedDrawable(int drawableId, int color) {
        int key = cacheKey(drawableId, color);
        Drawable drawable = drawableCache.get(key);
        if (drawable != null) {
            return drawable;
        }

        Context context = AppContext.getContext();
        // mutate() gives this instance its own state so the filter does not tint other users of
        // the resource; the cached instance is then shared by every caller with the same key.
        drawable = context.getResources().getDrawable(drawableId).mutate();
        PorterDuffColorFilter filter = getColorFilter(color);
        drawable.setColorFilter(filter);
        drawableCache.put(key, drawable);
        return drawable;
    }

    public static PorterDuffColorFilter getColorFilter(int color) {
        PorterDuffColorFilter filter = filterCache.get(color);
        if (filter == null) {
            // SRC_IN keeps the drawable's alpha and replaces its colour with the given one.
            filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
            filterCache.put(color, filter);
        }
        return filter;
    }

    private static int cacheKey(int drawableId, int color) {
        int prime = 31;
        // The key is 31 * (31 + drawableId) + color with int wrap-around; for example id 1 and
        // colour 2 give 31 * 32 + 2 = 994.
        int result = prime + drawableId;
        return prime * result + color;
    }
}
