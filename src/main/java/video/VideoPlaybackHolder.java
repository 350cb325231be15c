/*
 * Keeps the single VideoView that the video channel acts on in a process-wide static field, and
 * offers static helpers around it. stateOf reads play state, position and duration from a view and
 * builds the map through MapBuilders, so the keys come out as isPlaying, positionMs, durationMs. A
 * null view gives false, 0 and 0. closeFinally closes a resource after a block that may already
 * have failed.
 */
package video;

import android.widget.VideoView;

import java.io.Closeable;
import java.util.Map;

import collection.MapBuilders;
import core.KeyValue;

/** Holds the native video view that the video channel controls, and small helpers. */
public final class VideoPlaybackHolder {
  public static VideoView videoView;

  private VideoPlaybackHolder() {}

  /** Keeps a volume in 0..1. */
  public static float toVolume(float volume) {
    // For example, 3 gives 1 and -0.5 gives 0; NaN comes back as NaN, because Math.min and
    // Math.max both return NaN for it.
    return Math.max(0F, Math.min(1F, volume));
  }

  /** Without a view the state is not playing, at 0 of 0. */
  public static Map stateOf(VideoView view) {
    return MapBuilders.mapOfPairs(
        new KeyValue("isPlaying", view != null && view.isPlaying()),
        new KeyValue("positionMs", view != null ? view.getCurrentPosition() : 0),
        new KeyValue("durationMs", view != null ? view.getDuration() : 0));
  }

  /** Closes; a failure to close is added to the given throwable, or thrown when there is none. */
  public static void closeFinally(Closeable closeable, Throwable cause) throws java.io.IOException {
    // With no cause, a failure to close reaches the caller. With a cause, the failure is attached
    // to it as suppressed and swallowed, so the caller's throwable stays the primary one.
    if (cause == null) {
      closeable.close();
      return;
    }
    try {
      closeable.close();
    } catch (Throwable th) {
      cause.addSuppressed(th);
    }
  }
}
