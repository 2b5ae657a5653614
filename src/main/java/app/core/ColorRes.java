/*
 * Collects colour resource ids as public static final ints so callers reach them through one
 * class. It has no state or methods, and each name mirrors the R.color field it copies.
 */
package app.core;

/**
 * Colour resources, under the names the screens use.
 */
public final class ColorRes {
    public static final int accent = R.color.accent;
    public static final int action_active = R.color.action_active;
    public static final int action_manual = R.color.action_manual;
    public static final int backgroundPrimary = R.color.backgroundPrimary;
    public static final int backgroundSecondary = R.color.backgroundSecondary;
    /**
     * colorActive and colorInactive are two separate ids; nothing here ties either one to a state.
     */
    public static final int colorActive = R.color.colorActive;
    public static final int colorInactive = R.color.colorInactive;
    public static final int colorTint = R.color.colorTint;
    public static final int iconPrimary = R.color.iconPrimary;
    public static final int iconSecondary = R.color.iconSecondary;
    public static final int menu_icon = R.color.menu_icon;
    public static final int primary = R.color.primary;
    public static final int secondary = R.color.secondary;
    public static final int send_icon = R.color.send_icon;
    public static final int textPrimary = R.color.textPrimary;
}
