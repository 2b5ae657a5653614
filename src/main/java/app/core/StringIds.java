package app.core;

/**
 * Each value must equal the app's string resource ID to resolve.
 */
public final class StringIds {
  // aapt resource value: 0x7f0f0000
  public static final int stringId7f0f0000 = 2131689472;

  // aapt resource value: 0x7f0f0001
  public static final int stringId7f0f0001 = 2131689473;

  // aapt resource value: 0x7f0f0002
  public static final int stringId7f0f0002 = 2131689474;

  public static final int no = R.string.no;
  public static final int yes = R.string.yes;
}
