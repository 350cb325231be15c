/*
 * Holds static channel state and rebuilds the service notification. refreshNotification does
 * nothing until TvPlaybackService.instance is set. It then asks the service to build a
 * notification and posts it under ID 23063, replacing the earlier one with that ID. Failures are
 * only logged as warnings, so listeners can call it at any point.
 */
package app.playback;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import com.dornevan.tv.android5.playback.TvPlaybackService;

import bridge.ChannelBinding;
import channel.EventCallback;

/** Holds the channel bindings and event sink, and rebuilds the service notification. */
public abstract class PlaybackNotifier {
  public static ChannelBinding audioChannel;
  public static ChannelBinding videoChannel;
  /**
   * Senders set this to null when a send throws, and later events are dropped until a new sink is
   * assigned.
   */
  public static EventCallback eventSink;
  public static final PlaybackEventHandler eventHandler = new PlaybackEventHandler(0);

  public static void refreshNotification() {
    TvPlaybackService svc = TvPlaybackService.instance;
    if (svc == null) {
      return;
    }
    try {
      Object systemService = svc.getSystemService(Context.NOTIFICATION_SERVICE);
      NotificationManager mgr;
      // The instanceof check also covers a null system service.
      if (systemService instanceof NotificationManager) {
        mgr = (NotificationManager) systemService;
      } else {
        mgr = null;
      }
      if (mgr != null) {
        try {
          mgr.notify(23063, svc.buildNotification());
        } catch (Exception e) {
          Log.w("TvPlaybackService", "notify failed: " + e.getMessage());
        }
      }
    } catch (Exception e) {
      Log.w("TvPlaybackService", "notification refresh failed: " + e.getMessage());
    }
  }
}
