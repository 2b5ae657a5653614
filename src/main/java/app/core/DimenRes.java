/*
 * Two dimension ids kept as constants; the class has no behaviour.
 */
package app.core;

/**
 * Dimension resources.
 */
public final class DimenRes {
    public static final int toolbarHeight = R.dimen.toolbarHeight;
    public static final int smallTextSize = R.dimen.smallTextSize;
}
