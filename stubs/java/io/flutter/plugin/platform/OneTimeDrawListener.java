package io.flutter.plugin.platform;

import android.view.View;
import android.view.ViewTreeObserver;

/** Stand-in for Flutter's one-time draw listener: runs its Runnable at the first draw, then removes itself. */
public final class OneTimeDrawListener implements ViewTreeObserver.OnDrawListener {
  public final View view;
  public final Runnable onFirstDraw;
  private boolean drawn;

  public OneTimeDrawListener(View view, Runnable onFirstDraw) {
    this.view = view;
    this.onFirstDraw = onFirstDraw;
  }

  @Override
  public void onDraw() {
    if (drawn) return;
    drawn = true;
    onFirstDraw.run();
    // A listener may not be removed while the draw is dispatched.
    view.post(() -> view.getViewTreeObserver().removeOnDrawListener(this));
  }
}
