/*
 * Applies audio focus changes to the shared PlaybackEngine state. A duckable loss lowers the
 * player volume, and a transient loss pauses and records whether playback should resume. A
 * permanent loss pauses with no resume. A gain reapplies the stored volume and restarts playback
 * only if a resume was recorded.
 */
package app.playback;

import android.media.AudioManager;

public final class AudioFocusHandler implements AudioManager.OnAudioFocusChangeListener {
  @Override
  public final void onAudioFocusChange(int focusChange) {
    switch (focusChange) {
      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
        // Duck to 30% of the current volume.
        PlaybackEngine.setVolume(PlaybackEngine.volume * 0.3F);
        break;
      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
        // Resume on regain only if we were playing.
        PlaybackEngine.resumeOnFocusGain = PlaybackEngine.isPlaying;
        PlaybackEngine.pause();
        PlaybackEngine.emitState();
        break;
      case AudioManager.AUDIOFOCUS_LOSS:
        PlaybackEngine.resumeOnFocusGain = false;
        PlaybackEngine.pause();
        PlaybackEngine.emitState();
        break;
      case AudioManager.AUDIOFOCUS_GAIN:
        // Reapplies the stored PlaybackEngine.volume, which the duck branch only multiplied for
        // the player call.
        PlaybackEngine.setVolume(PlaybackEngine.volume);
        if (PlaybackEngine.resumeOnFocusGain) {
          // The flag is cleared before restarting, so a later gain does not start playback a
          // second time.
          PlaybackEngine.resumeOnFocusGain = false;
          PlaybackEngine.startPlayback();
          PlaybackEngine.emitState();
        }
        break;
      default:
        break;
    }
  }
}
