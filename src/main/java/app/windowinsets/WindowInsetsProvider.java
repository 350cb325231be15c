/*
 * Keeps one shared instance that reads the current window insets from the context's WindowManager
 * window metrics and returns them wrapped in WindowInsetsWrapper.
 */
package app.windowinsets;

import android.content.Context;
import android.view.WindowInsets;
import android.view.WindowManager;

import insets.WindowInsetsWrapper;

public final class WindowInsetsProvider {
  public static final WindowInsetsProvider INSTANCE = new WindowInsetsProvider();

  public final WindowInsetsWrapper currentInsets(Context context) {
    WindowInsets insets =
        context.getSystemService(WindowManager.class).getCurrentWindowMetrics().getWindowInsets();
    return WindowInsetsWrapper.wrap(insets, null);
  }
}
