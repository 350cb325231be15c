/*
 * Foreground service that shows a media-style notification built from PlaybackEngine's snapshot
 * and turns notification button taps into engine calls. Each onStartCommand first applies the
 * intent's action and then rebuilds the notification. It then calls startForeground with that
 * notification under a fixed id. onCreate initialises the engine, registers this service's
 * listener and on Android O and later creates the notification channel when absent; onDestroy
 * unregisters it. Binding is not supported.
 */
package com.dornevan.tv.android5.playback;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaSession;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import app.playback.PlaybackEventHandler;
import app.playback.SkipCommand;
import app.playback.NotificationHelper;
import app.playback.PlaybackEngine;

import java.util.Map;
import java.util.Objects;

public final class TvPlaybackService extends Service {
  /**
   * Set in onCreate and cleared in onDestroy only while it still points at this service, so a
   * newer instance is never cleared by an older one.
   */
  public static volatile TvPlaybackService instance;
  /**
   * The same object is added in onCreate and removed in onDestroy; removal relies on it being that
   * exact instance.
   */
  public final PlaybackEventHandler listener = new PlaybackEventHandler(1);

  /**
   * The intent targets this service explicitly, so a tap returns to onStartCommand carrying the
   * given action.
   */
  public final PendingIntent createActionIntent(String action, int requestCode) {
    Intent intent = new Intent(this, TvPlaybackService.class).setAction(action);
    // Each action uses its own request code (1 to 4), and a rebuild updates the existing
    // PendingIntent in place.
    return PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  public final Notification buildNotification() {
    String str;
    Notification.Builder notificationBuilder;
    PendingIntent activity;
    Map snapshot = PlaybackEngine.getSnapshot();
    // Only Boolean.TRUE counts as playing; a missing or null value shows the paused layout.
    boolean isPlaying = Objects.equals(snapshot.get("isPlaying"), Boolean.TRUE);
    Object obj = snapshot.get("title");
    // A title that is not a String, such as a number, is treated as missing and shown with the
    // fixed fallback text.
    if (!(obj instanceof String)) {
      obj = null;
    }
    String str3 = (String) obj;
    if (str3 == null) {
      str3 = "";
    }
    Object obj2 = snapshot.get("artist");
    if (!(obj2 instanceof String)) {
      obj2 = null;
    }
    String str4 = (String) obj2;
    if (str4 == null) {
      str4 = "";
    }
    // On Android O and later the builder comes from NotificationHelper; older versions use the
    // plain constructor.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      notificationBuilder = NotificationHelper.newBuilder(this);
    } else {
      notificationBuilder = new Notification.Builder(this);
    }
    notificationBuilder
        .setSmallIcon(android.R.drawable.ic_media_play)
        .setContentTitle(str3.length() == 0 ? "Corvale TV 兼容版" : str3)
        .setContentText(str4.length() == 0 ? "正在播放" : str4);
    Intent launchIntentForPackage = getPackageManager().getLaunchIntentForPackage(getPackageName());
    if (launchIntentForPackage != null) {
      // Without a launch intent the notification gets no content intent.
      launchIntentForPackage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      activity = PendingIntent.getActivity(
          this, 0, launchIntentForPackage, PendingIntent.FLAG_UPDATE_CURRENT);
    } else {
      activity = null;
    }
    // Ongoing only while playing, so a paused notification can be swiped away.
    notificationBuilder
        .setContentIntent(activity)
        .setOnlyAlertOnce(true)
        .setShowWhen(false)
        .setOngoing(isPlaying)
        .setVisibility(Notification.VISIBILITY_PUBLIC);
    // Indices follow the order of the addAction calls below: 0 is previous, 1 is the play/pause
    // toggle and 2 is next, so stop appears only in the expanded view.
    Notification.MediaStyle mediaStyle = new Notification.MediaStyle().setShowActionsInCompactView(0, 1, 2);
    MediaSession session = PlaybackEngine.session;
    // The engine may not have a session yet, in which case the notification is shown without a
    // linked media session.
    MediaSession.Token sessionToken = session != null ? session.getSessionToken() : null;
    if (sessionToken != null) {
      mediaStyle.setMediaSession(sessionToken);
    }
    notificationBuilder.setStyle(mediaStyle);
    PendingIntent createActionIntent =
        createActionIntent("com.dornevan.tv.android5.playback.PREVIOUS", 1);
    notificationBuilder.addAction(
        new Notification.Action.Builder(
            android.R.drawable.ic_media_previous, "上一首", createActionIntent)
            .build());
    // Icon and label swap with the state: while playing the button shows pause, otherwise play,
    // and its TOGGLE intent is the same either way.
    int i = isPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play;
    if (isPlaying) {
      str = "暂停";
    } else {
      str = "播放";
    }
    PendingIntent createActionIntent2 =
        createActionIntent("com.dornevan.tv.android5.playback.TOGGLE", 2);
    notificationBuilder.addAction(
        new Notification.Action.Builder(i, str, createActionIntent2).build());
    PendingIntent createActionIntent3 =
        createActionIntent("com.dornevan.tv.android5.playback.NEXT", 3);
    notificationBuilder.addAction(
        new Notification.Action.Builder(
            android.R.drawable.ic_media_next, "下一首", createActionIntent3)
            .build());
    PendingIntent createActionIntent4 =
        createActionIntent("com.dornevan.tv.android5.playback.STOP", 4);
    notificationBuilder.addAction(
        new Notification.Action.Builder(
            android.R.drawable.ic_menu_close_clear_cancel, "停止", createActionIntent4)
            .build());
    return notificationBuilder.build();
  }

  @Override
  public final void onCreate() {
    super.onCreate();
    instance = this;
    PlaybackEngine.init(getApplicationContext());
    // Registered after init; onDestroy removes it before clearing instance.
    PlaybackEngine.listeners.add(this.listener);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Object systemService = getSystemService(Context.NOTIFICATION_SERVICE);
      NotificationManager notificationManager =
          systemService instanceof NotificationManager ? (NotificationManager) systemService : null;
      // The channel is created only when the manager exists and has no such channel yet, so
      // repeated service creation reuses it.
      if (notificationManager != null
          && NotificationHelper.getChannel(notificationManager) == null) {
        NotificationHelper.noOp();
        NotificationChannel createNotificationChannel =
            NotificationHelper.newChannel();
        NotificationHelper.setChannelDescription(createNotificationChannel);
        NotificationHelper.disableBadge(createNotificationChannel);
        notificationManager.createNotificationChannel(createNotificationChannel);
      }
    }
  }

  @Override
  public final void onDestroy() {
    PlaybackEngine.listeners.remove(this.listener);
    if (instance == this) {
      instance = null;
    }
    super.onDestroy();
  }

  @Override
  public final IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public final int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent, as delivered when the system restarts a sticky service, runs no action and
    // only refreshes the notification.
    String action = intent != null ? intent.getAction() : null;
    if (action != null) {
      switch (action) {
        case "com.dornevan.tv.android5.playback.STOP":
          PlaybackEngine.stop();
          // Stop returns without rebuilding the notification or calling startForeground, and asks
          // the system not to recreate the service.
          return START_NOT_STICKY;
        case "com.dornevan.tv.android5.playback.PLAY":
          PlaybackEngine.resume();
          break;
        case "com.dornevan.tv.android5.playback.PREVIOUS":
          SkipCommand previousRequest = PlaybackEngine.previousRequest;
          // The skip commands are null until MainActivity configures its channels; the tap then
          // only refreshes the notification.
          if (previousRequest != null) {
            previousRequest.invoke();
            break;
          }
          break;
        case "com.dornevan.tv.android5.playback.NEXT":
          SkipCommand nextRequest = PlaybackEngine.nextRequest;
          if (nextRequest != null) {
            nextRequest.invoke();
            break;
          }
          break;
        case "com.dornevan.tv.android5.playback.TOGGLE":
          // The choice comes from the snapshot: anything but a true isPlaying resumes. The pause
          // path also calls emitState, which the resume path here does not.
          if (!Objects.equals(PlaybackEngine.getSnapshot().get("isPlaying"), Boolean.TRUE)) {
            PlaybackEngine.resume();
            break;
          } else {
            PlaybackEngine.pause();
            PlaybackEngine.emitState();
            break;
          }
        case "com.dornevan.tv.android5.playback.PAUSE":
          PlaybackEngine.pause();
          PlaybackEngine.emitState();
          break;
      }
    }
    // Built after the action, so the snapshot it reads reflects whatever state the action has
    // already changed.
    Notification buildNotification = buildNotification();
    try {
      // Reusing one notification id makes each call replace the same notification. A failure here
      // is logged and swallowed, and the service still returns START_STICKY.
      startForeground(23063, buildNotification);
    } catch (Exception e) {
      Log.w("TvPlaybackService", "startForeground failed: " + e.getMessage());
    }
    // If the system kills the service it recreates it and calls this method again with a null
    // intent.
    return START_STICKY;
  }

}
