/*
 * Mirrors MediaPlayer buffering start and end into PlaybackEngine.buffering, then republishes
 * session state and a state event. Every other info code is ignored.
 */
package app.playback;

import android.media.MediaPlayer;

public final class InfoListener implements MediaPlayer.OnInfoListener {
  @Override
  public final boolean onInfo(MediaPlayer mp, int what, int extra) {
    switch (what) {
      case MediaPlayer.MEDIA_INFO_BUFFERING_START:
        PlaybackEngine.buffering = true;
        PlaybackEngine.updatePlaybackState();
        PlaybackEngine.emitState();
        break;
      case MediaPlayer.MEDIA_INFO_BUFFERING_END:
        PlaybackEngine.buffering = false;
        PlaybackEngine.updatePlaybackState();
        PlaybackEngine.emitState();
        break;
    }
    // Returning false marks the info as not handled for every code, including the two buffering
    // codes.
    return false;
  }
}
