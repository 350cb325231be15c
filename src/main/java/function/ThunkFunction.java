/*
 * A single-method interface, so any lambda with no arguments that returns an Object fits it.
 */
package function;

/** A function of no value, such as a skip request. */
public interface ThunkFunction {
  Object invoke();
}
