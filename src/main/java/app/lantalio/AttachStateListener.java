/*
 * Attach listener with two behaviours, chosen by which constructor built it. Built from a
 * SidecarCompat and an activity, it waits for the view to attach. It then reads the activity's
 * window token from the window attributes and registers the token and activity with the sidecar.
 * Built from a FrameLayout and a FirstDrawListener, it installs a one-time draw listener on that
 * layout once it attaches. In both cases the listener removes itself on first attach, and
 * detaching does nothing.
 */
package app.lantalio;

import android.app.Activity;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import io.flutter.plugin.platform.FirstDrawListener;
import io.flutter.plugin.platform.FirstDrawRunnable;
import io.flutter.plugin.platform.OneTimeDrawListener;

import java.lang.ref.WeakReference;

public final class AttachStateListener implements View.OnAttachStateChangeListener {
  // 0: hands the window token to the sidecar once attached; 1: installs a draw listener on the frame layout.
  public final int mode;
  public final Object target;
  /**
   * Holds a WeakReference to the activity in mode 0 and the FirstDrawListener in mode 1. target is
   * the SidecarCompat or the FrameLayout to match.
   */
  public final Object owner;

  public AttachStateListener(FrameLayout target, FirstDrawListener owner) {
    mode = 1;
    this.target = target;
    this.owner = owner;
  }

  private final void noOp(View view) {}

  @Override
  public final void onViewAttachedToWindow(View view) {
    switch (mode) {
      case 0:
        {
          // Removed before any checks, so this runs once per listener even when the token is still
          // missing.
          view.removeOnAttachStateChangeListener(this);
          // The weak reference may already be cleared, giving null and skipping registration.
          Activity activity = (Activity) ((WeakReference) owner).get();
          IBinder token = null;
          Window window = activity != null ? activity.getWindow() : null;
          WindowManager.LayoutParams attributes = window != null ? window.getAttributes() : null;
          if (attributes != null) {
            token = attributes.token;
          }
          // Without both an activity and an assigned token nothing is registered, and because the
          // listener is already removed there is no later retry.
          if (activity != null && token != null) {
            ((SidecarCompat) target).register(token, activity);
          }
          return;
        }
      default:
        {
          FirstDrawRunnable onFirstDraw = new FirstDrawRunnable(0, this);
          OneTimeDrawListener drawListener = new OneTimeDrawListener((FrameLayout) target, onFirstDraw);
          FrameLayout frameLayout = (FrameLayout) target;
          frameLayout.getViewTreeObserver().addOnDrawListener(drawListener);
          // Removed after the draw listener is added, so a later re-attach cannot add a second
          // one.
          frameLayout.removeOnAttachStateChangeListener(this);
          return;
        }
    }
  }

  @Override
  public final void onViewDetachedFromWindow(View view) {
    switch (mode) {
      case 0:
        return;
      default:
        return;
    }
  }

  public AttachStateListener(SidecarCompat target, Activity activity) {
    mode = 0;
    this.target = target;
    owner = new WeakReference<>(activity);
  }
}
