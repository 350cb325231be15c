/*
 * Wraps a WindowInsets object. Instances come only from wrap, because the constructor is private,
 * and wrap ignores its view argument and stores the insets as given.
 */
package insets;

import android.view.View;
import android.view.WindowInsets;

/** Holds a window's insets. */
public final class WindowInsetsWrapper {
  public final WindowInsets insets;

  private WindowInsetsWrapper(WindowInsets insets) {
    this.insets = insets;
  }

  /** The view, which may be null, is not needed to keep the insets. */
  public static WindowInsetsWrapper wrap(WindowInsets insets, View view) {
    return new WindowInsetsWrapper(insets);
  }
}
