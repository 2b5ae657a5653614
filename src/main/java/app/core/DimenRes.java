package app.core;

/**
 * Dimension resources.
 */
public final class DimenRes {
    public static final int baseTheme = R.dimen.baseTheme;
    public static final int smallTextSize = R.dimen.smallTextSize;
}
