/*
 * One shared instance only, since the private constructor allows no other.
 */
package core;

/** The result of a function that has nothing to return. */
public final class NoValue {
  public static final NoValue INSTANCE = new NoValue();

  private NoValue() {}
}
