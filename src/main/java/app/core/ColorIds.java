package app.core;

/**
 * Must equal the app's real color resource ID to resolve correctly.
 */
public final class ColorIds {
  // aapt resource value: 0x7f050002
  public static final int colorId7f050002 = 2131034114;
}
