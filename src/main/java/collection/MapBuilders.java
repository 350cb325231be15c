/*
 * Builds raw-typed LinkedHashMaps from KeyValue entries, so iteration follows the order of the
 * arguments; mapOfPair is the one-entry case of mapOfPairs.
 */
package collection;

import java.util.LinkedHashMap;
import java.util.Map;

import core.KeyValue;

/** Builds maps that keep their entries in the order given. */
public final class MapBuilders {
  private MapBuilders() {}

  public static Map mapOfPairs(KeyValue... pairs) {
    Map map = new LinkedHashMap<>();
    // A repeated key keeps the place of its first entry but takes the last value, since
    // LinkedHashMap keeps the insertion order on a re-put.
    for (KeyValue pair : pairs) map.put(pair.key, pair.value);
    return map;
  }

  public static Map mapOfPair(KeyValue pair) {
    return mapOfPairs(pair);
  }
}
