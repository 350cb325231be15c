/*
 * Turns transport commands into static PlaybackEngine calls. A skip command runs the engine's
 * nextRequest or previousRequest, and is silently ignored while that field is null.
 */
package app.playback;

import android.media.session.MediaSession;

/** Routes media session transport controls to the playback engine. */
public final class MediaSessionCallback extends MediaSession.Callback {
  @Override
  public final void onPause() {
    PlaybackEngine.pause();
    // pause does not emit by itself here, so the state event is sent explicitly, as the channel's
    // pause call also does.
    PlaybackEngine.emitState();
  }

  @Override
  public final void onPlay() {
    PlaybackEngine.resume();
  }

  @Override
  public final void onSeekTo(long positionMs) {
    PlaybackEngine.seekTo(positionMs);
  }

  @Override
  public final void onSkipToNext() {
    SkipCommand request = PlaybackEngine.nextRequest;
    if (request != null) request.invoke();
  }

  @Override
  public final void onSkipToPrevious() {
    SkipCommand request = PlaybackEngine.previousRequest;
    if (request != null) request.invoke();
  }

  @Override
  public final void onStop() {
    PlaybackEngine.stop();
  }
}
