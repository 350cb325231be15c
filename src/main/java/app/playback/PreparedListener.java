/*
 * Finishes a load once MediaPlayer is prepared. It clears preparing and buffering, records the
 * duration, requests audio focus, and sends a "prepared" event at position 0 with playback
 * stopped. The autoStart flag chosen at construction then decides whether playback starts at once
 * with the position poller, or only a state event is emitted.
 */
package app.playback;

import android.media.AudioManager;
import android.media.MediaPlayer;

import collection.MapBuilders;
import core.KeyValue;

public final class PreparedListener implements MediaPlayer.OnPreparedListener {
  public final boolean autoStart;

  public PreparedListener(boolean autoStart) {
    this.autoStart = autoStart;
  }

  @Override
  public final void onPrepared(MediaPlayer mp) {
    PlaybackEngine.preparing = false;
    PlaybackEngine.buffering = false;
    int d = mp.getDuration();
    // getDuration returns -1 when the length is unknown. Any non-positive value keeps the earlier
    // durationMs.
    if (d > 0) PlaybackEngine.durationMs = d;
    AudioManager audioManager = PlaybackEngine.audioManager;
    if (audioManager != null) {
      audioManager.requestAudioFocus(
        PlaybackEngine.audioFocusListener,
        AudioManager.STREAM_MUSIC,
        AudioManager.AUDIOFOCUS_GAIN);
    }
    PlaybackEngine.notifyListeners(MapBuilders.mapOfPairs(
      new KeyValue("event", "prepared"),
      new KeyValue("positionMs", 0),
      new KeyValue("durationMs", PlaybackEngine.durationMs),
      new KeyValue("isPlaying", false),
      new KeyValue("buffering", false)
    ));
    // Session state is published before the start attempt, so controllers see the prepared, paused
    // state even if start fails.
    PlaybackEngine.updatePlaybackState();
    if (autoStart) {
      try {
        mp.start();
        PlaybackEngine.isPlaying = true;
        // Removing before posting keeps at most one poller pending, so ticks stay 500 ms apart
        // instead of doubling.
        PlaybackEngine.handler.removeCallbacks(PlaybackEngine.positionPoller);
        PlaybackEngine.handler.postDelayed(PlaybackEngine.positionPoller, 500L);
        PlaybackEngine.updatePlaybackState();
        PlaybackNotifier.refreshNotification();
        PlaybackEngine.emitState();
      } catch (IllegalStateException e) {
        PlaybackEngine.handleFailure("malformed",
          "\u65e0\u6cd5\u64ad\u653e\uff1a\u64ad\u653e\u5668\u72b6\u6001\u5f02\u5e38\uff08"
          + e.getMessage() + "\uff09");
      }
    } else {
      PlaybackEngine.emitState();
    }
  }
}
