package app.playback;

/** Emits the playback position every 500 ms while playing. */
public final class ProgressTicker implements Runnable {
  @Override
  public final void run() {
    // Stops rescheduling once playback stops, so a restart must post the ticker again.
    if (!PlaybackEngine.isPlaying) return;
    PlaybackEngine.emitPosition();
    PlaybackEngine.handler.postDelayed(this, 500L);
  }
}
