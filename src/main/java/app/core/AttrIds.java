/*
 * Integer constants for theme attribute resources; each readable name is an alias of the matching
 * entry in the generated R.attr class.
 */
package app.core;

public final class AttrIds {

    // aapt resource value: 0x7f01001e
    public static final int attrId7f01001e = 2130771998;

    public static final int accentColor = R.attr.accentColor;
    public static final int panelColor = R.attr.panelColor;
    public static final int rowBackground = R.attr.rowBackground;
    public static final int statusBarColor = R.attr.statusBarColor;
}
