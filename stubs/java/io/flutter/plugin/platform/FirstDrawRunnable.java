package io.flutter.plugin.platform;

import app.lantalio.AttachStateListener;

/** Stand-in for Flutter's runnable made with a mode and an owner: tells the listener's owner of the first draw. */
public final class FirstDrawRunnable implements Runnable {
  public final int mode;
  public final Object owner;

  public FirstDrawRunnable(int mode, Object owner) {
    this.mode = mode;
    this.owner = owner;
  }

  @Override
  public void run() {
    ((FirstDrawListener) ((AttachStateListener) owner).owner).onFirstDraw();
  }
}
