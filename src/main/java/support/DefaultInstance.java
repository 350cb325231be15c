/*
 * An immutable holder of one int mode, set once by the constructor.
 */
package support;

/** A placeholder result that only records the mode it was made for. */
public final class DefaultInstance {
  public final int mode;

  public DefaultInstance(int mode) {
    this.mode = mode;
  }
}
