/*
 * Host activity that connects the messenger's named channels to native code. A diagnostics method
 * channel answers device info, app version, feature flags and log-file writes. Playback and video
 * method channels go to PlaybackMethodHandler. An event channel connects PlaybackNotifier's event
 * handler to PlaybackEngine's listeners, and a view factory creates VideoView instances. Every
 * name is derived from channelName by replacing its "/diagnostics" suffix. The engine and its skip
 * commands are set up before any channel is registered.
 */
package com.dornevan.tv.android5;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.VideoView;

import app.playback.ErrorListener;
import app.playback.PlaybackEngine;
import app.playback.PlaybackMethodHandler;
import app.playback.PlaybackNotifier;
import app.playback.SkipCommand;

import bridge.ChannelBinding;
import bridge.EventBinding;
import bridge.Messenger;

import channel.EventCallback;

import collections.ArrayUtils;
import collection.MapBuilders;

import host.HostActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import video.VideoPlaybackHolder;

import core.KeyValue;

public final class MainActivity extends HostActivity {
  /**
   * Base name for all channels; for example, replacing the suffix gives
   * "com.dornevan.tv.android5/playback" for the audio channel.
   */
  public final String channelName = "com.dornevan.tv.android5/diagnostics";

  @Override
  protected void configureChannels(Messenger messenger) {
    PlaybackEngine.init(this);
    // The service's PREVIOUS and NEXT notification actions invoke these two commands, so until
    // this runs those taps only refresh the notification.
    PlaybackEngine.nextRequest = new SkipCommand(0);
    PlaybackEngine.previousRequest = new SkipCommand(1);
    new ChannelBinding(messenger, channelName).setCallHandler((call, result) -> {
      switch (call.method) {
        case "deviceInfo":
          result.success(deviceInfo());
          return;
        case "appVersionInfo":
          result.success(appVersionInfo());
          return;
        case "featureFlags":
          result.success(featureFlags());
          return;
        case "writeDiagnosticLog":
          try {
            // A missing "content" argument makes the write throw, and that is reported through the
            // error branch below.
            result.success(writeDiagnosticLog((String) call.argument("content")));
          } catch (Exception e) {
            // String.valueOf turns a null exception message into the text "null" instead of
            // failing.
            result.error("WRITE_FAILED", String.valueOf(e.getMessage()), null);
          }
          return;
        default:
          result.notImplemented();
      }
    });
    PlaybackNotifier.audioChannel = new ChannelBinding(messenger, channelName.replace("/diagnostics", "/playback"));
    PlaybackNotifier.audioChannel.setCallHandler(new PlaybackMethodHandler(0));
    PlaybackNotifier.videoChannel = new ChannelBinding(messenger, channelName.replace("/diagnostics", "/video"));
    PlaybackNotifier.videoChannel.setCallHandler(new PlaybackMethodHandler(1));
    new EventBinding(messenger, channelName.replace("/diagnostics", "/playback_events"))
        .setStreamHandler(new EventBinding.StreamHandler() {
          @Override
          public void onListen(Object arguments, EventCallback events) {
            PlaybackNotifier.eventSink = events;
            // The contains check keeps a repeated listen from registering the handler twice.
            // onCancel only clears the sink and leaves the handler in the engine's listener list.
            if (!PlaybackEngine.listeners.contains(PlaybackNotifier.eventHandler)) {
              PlaybackEngine.listeners.add(PlaybackNotifier.eventHandler);
            }
          }

          @Override
          public void onCancel(Object arguments) {
            PlaybackNotifier.eventSink = null;
          }
        });
    // The creation arguments must be a map whose "uri" entry is a String. Each new view replaces
    // the one previously stored in VideoPlaybackHolder.videoView.
    viewFactories.put(channelName.replace("/diagnostics", "/video_view"), (context, arguments) -> {
      VideoView view = new VideoView(context);
      view.setVideoURI(Uri.parse((String) ((Map) arguments).get("uri")));
      view.setOnErrorListener(new ErrorListener(1));
      VideoPlaybackHolder.videoView = view;
      return view;
    });
  }

  /**
   * supportedAbis is sent as a list rather than an array. The other values come straight from
   * android.os.Build.
   */
  public static Map deviceInfo() {
    return MapBuilders.mapOfPairs(
        new KeyValue(
            "supportedAbis",
            ArrayUtils.toList(Build.SUPPORTED_ABIS)),
        new KeyValue("model", Build.MODEL),
        new KeyValue("manufacturer", Build.MANUFACTURER),
        new KeyValue("device", Build.DEVICE),
        new KeyValue("sdkInt", Build.VERSION.SDK_INT),
        new KeyValue("release", Build.VERSION.RELEASE));
  }

  public final Map appVersionInfo() {
    Map map;
    try {
      PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
      String packageName = getPackageName();
      String versionName = packageInfo.versionName;
      // versionName can be null in the package info, so it is normalised to an empty string.
      if (versionName == null) versionName = "";

      map = MapBuilders.mapOfPairs(
          new KeyValue("packageName", packageName),
          new KeyValue("versionName", versionName),
          new KeyValue("versionCode",
              Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                  ? packageInfo.getLongVersionCode()
                  : packageInfo.versionCode));
    } catch (Exception e) {
      // Any failure, such as the package lookup throwing, still yields all three keys, with an
      // empty versionName and versionCode 0.
      map = MapBuilders.mapOfPairs(
          new KeyValue("packageName", getPackageName()),
          new KeyValue("versionName", ""),
          new KeyValue("versionCode", 0L));
    }
    return map;
  }

  public final Map featureFlags() {
    // isAndroid5 is true only when the SDK level is exactly 21. webRtc and casting are fixed at
    // false, and the three playback flags are fixed at true.
    return MapBuilders.mapOfPairs(
        new KeyValue("sdkInt", Build.VERSION.SDK_INT),
        new KeyValue("isAndroid5", Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP),
        new KeyValue("leanback", getPackageManager().hasSystemFeature("android.software.leanback")),
        new KeyValue("touchscreen", getPackageManager().hasSystemFeature("android.hardware.touchscreen")),
        new KeyValue("webRtc", false),
        new KeyValue("casting", false),
        new KeyValue("transcoding", true),
        new KeyValue("videoPlayback", true),
        new KeyValue("audioPlayback", true));
  }

  public final String writeDiagnosticLog(String content) throws IOException {
    // The timestamp uses local time formatted with the US locale, so the digits stay ASCII
    // whatever the device language.
    String name =
        "corvale-tv5-diagnostic-"
            + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date())
            + ".log";
    // The external documents directory can be null when shared storage is unavailable, in which
    // case the internal files directory is used.
    File parent = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
    if (parent == null) parent = getFilesDir();
    File folder = new File(parent, "Corvale");
    // mkdirs is attempted only when the folder is absent. The exception thrown when it fails
    // reaches the channel handler as a WRITE_FAILED reply.
    if (!folder.exists() && !folder.mkdirs()) {
      throw new IllegalStateException("Could not create " + folder.getAbsolutePath());
    }
    File file = new File(folder, name);
    FileOutputStream fos = new FileOutputStream(file);
    try {
      byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
      fos.write(bytes);
    } catch (Throwable th) {
      try {
        throw th;
      } finally {
        VideoPlaybackHolder.closeFinally(fos, th);
      }
    }
    // Success path closes the stream with no pending failure before the path is returned.
    VideoPlaybackHolder.closeFinally(fos, null);
    return file.getAbsolutePath();
  }

  public static final int INIT_VALUE = 0;
}
