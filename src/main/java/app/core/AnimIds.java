package app.core;

/**
 * Values must match the app's animation resource IDs exactly.
 */
public final class AnimIds {
  // aapt resource value: 0x7f0d0000
  public static final int animId7f0d0000 = 2131558400;

  // aapt resource value: 0x7f0d0002
  public static final int animId7f0d0002 = 2131558402;

  public static final int blink = R.anim.blink;
}
