package io.flutter.plugin.platform;

import app.lantalio.AttachStateListener;

/** Stand-in for Flutter's runnable made with a mode and an owner: tells the listener's owner of the first draw. */
public final class z_2 implements Runnable {
  public final int mode;
  public final Object owner;

  public z_2(int mode, Object owner) {
    this.mode = mode;
    this.owner = owner;
  }

  @Override
  public void run() {
    ((n_2) ((AttachStateListener) owner).owner).onFirstDraw();
  }
}
