/*
 * Turns a String array into a fixed-size list backed by that same array, so set writes through and
 * add or remove throw.
 */
package collections;

import java.util.Arrays;
import java.util.List;

public final class ArrayUtils {
  private ArrayUtils() {}

  /** The array's items as a list, in order. */
  public static List<String> toList(String[] items) {
    return Arrays.asList(items);
  }
}
