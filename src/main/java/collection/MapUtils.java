/*
 * Holds one shared, raw-typed empty map constant; the private constructor blocks instances.
 */
package collection;

import java.util.Collections;
import java.util.Map;

public final class MapUtils {
  /** An empty map that cannot be changed. */
  public static final Map EMPTY = Collections.emptyMap();

  private MapUtils() {}
}
