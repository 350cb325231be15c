/*
 * Handles the end of a track by marking the engine not playing and stopping the position poller.
 * It then gives up audio focus, refreshes the session state and notification, and sends a
 * "completed" event.
 */
package app.playback;

import android.media.MediaPlayer;

import collection.MapBuilders;
import core.KeyValue;

public final class CompletionListener implements MediaPlayer.OnCompletionListener {
  @Override
  public final void onCompletion(MediaPlayer mp) {
    PlaybackEngine.isPlaying = false;
    PlaybackEngine.handler.removeCallbacks(PlaybackEngine.positionPoller);
    PlaybackEngine.releaseAudioFocus();
    PlaybackEngine.updatePlaybackState();
    PlaybackNotifier.refreshNotification();
    PlaybackEngine.notifyListeners(MapBuilders.mapOfPair(new KeyValue("event", "completed")));
  }
}
