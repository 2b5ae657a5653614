/*
 * Exposes one integer constant set once in a static initializer.
 */
package app.core;

public final class ResourceIds {

    public static final int resId;

    static {
        resId = 2131951617;
    }
}
