/*
 * Static text helpers on a class that cannot be instantiated.
 */
package text;

public final class StringUtils {
  private StringUtils() {}

  /** True when the text is empty or only white space. */
  public static boolean isBlank(String text) {
    // Null text throws NullPointerException; trim removes only characters up to the space
    // character.
    return text.trim().isEmpty();
  }

  /** The text as a decimal long, or null when it is not one. */
  public static Long toLongOrNull(String text) {
    try {
      // Takes an optional leading sign. Null text, and digits beyond the long range, also give
      // null, because parseLong throws NumberFormatException for them.
      return Long.parseLong(text);
    } catch (NumberFormatException e) {
      return null;
    }
  }
}
