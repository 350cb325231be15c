/*
 * Groups one-line wrappers around newer platform calls so callers stay free of those signatures.
 * The channel ID string is repeated in newBuilder, newChannel and getChannel. It must stay
 * identical across them, or notifications would be posted to a channel that was never created.
 */
package app.playback;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;

import com.dornevan.tv.android5.playback.TvPlaybackService;

import widget.AutofillView;

/** Wrappers around platform calls added after Android 5. */
public abstract class NotificationHelper {
  public static void disableBadge(NotificationChannel channel) {
    channel.setShowBadge(false);
  }

  public static Notification.Builder newBuilder(TvPlaybackService service) {
    return new Notification.Builder(service, "dornevan_tv5_playback");
  }

  public static NotificationChannel newChannel() {
    // IMPORTANCE_LOW shows the notification without making a sound.
    return new NotificationChannel("dornevan_tv5_playback", "\u64ad\u653e\u63a7\u5236",
        NotificationManager.IMPORTANCE_LOW);
  }

  public static NotificationChannel getChannel(NotificationManager manager) {
    return manager.getNotificationChannel("dornevan_tv5_playback");
  }

  public static void noOp() {}

  public static void setChannelDescription(NotificationChannel channel) {
    channel.setDescription("\u6837\u4f8b TV \u517c\u5bb9\u7248\u7684\u540e\u53f0\u64ad\u653e\u63a7\u5236");
  }

  public static void startForeground(Context context, Intent intent) {
    // A service started this way must call startForeground promptly, or the system stops it.
    context.startForegroundService(intent);
  }

  public static void seekClosest(MediaPlayer player, long positionMs) {
    // SEEK_CLOSEST lands on the exact position even when it is not a sync frame, which can take
    // longer than a default seek.
    player.seekTo(positionMs, MediaPlayer.SEEK_CLOSEST);
  }

  public static void enableAutofill(AutofillView view) {
    view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
  }
}
