/*
 * A single-method interface, so any lambda of one argument that returns an Object fits it.
 */
package function;

/** A function of one value, such as a playback listener that takes an event map. */
public interface ValueFunction {
  Object invoke(Object value);
}
