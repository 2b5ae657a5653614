package app.core;

/**
 * Values must match the app's layout IDs; a mismatch inflates the wrong layout.
 */
public final class LayoutIds {
  // aapt resource value: 0x7f0401cf
  public static final int layoutId7f0401cf = 2130969039;

  // aapt resource value: 0x7f0401d1
  public static final int layoutId7f0401d1 = 2130969041;

  // aapt resource value: 0x7f0401d7
  public static final int layoutId7f0401d7 = 2130969047;
}
