/*
 * Memoizes theme colour lookups per attribute id in a static map; ThemeUtils.resetTheme clears it
 * when the theme changes so old colours are not returned.
 */
package com.braladex.taxiclient.utils;

import java.util.HashMap;

// кеш цветов для текущей темы.
public class ColorCache {
    private static HashMap<Integer, Integer> cache = new HashMap<>();

    public static void clear() {
        cache.clear();
    }

    public static int getColor(int themeVariableId) {
        Integer color = cache.get(themeVariableId);
        if (color != null) {
            return color;
        }

        // A miss stores whatever was resolved, including the 0 returned when resolution fails,
        // until clear() is called.
        color = ThemeUtils.resolveThemeColor(themeVariableId);
        cache.put(themeVariableId, color);
        return color;
    }
}
