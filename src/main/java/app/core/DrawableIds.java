package app.core;

/**
 * Each value must match the app's drawable IDs, or loading fails.
 */
public final class DrawableIds {
  // aapt resource value: 0x7f070002
  public static final int drawableId7f070002 = 2131165186;

  // aapt resource value: 0x7f0700f2
  public static final int drawableId7f0700f2 = 2131165426;
}
