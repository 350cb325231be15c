/*
 * Runs MainActivity under Robolectric in place of the Flutter Dart side and the Android system
 * around the app. Tests and the command loop call channel handlers, record stream events, register
 * fake media sources and inject notification taps, media keys and audio focus changes. start
 * resets the engine statics before each launch. settle runs after every step and plays the
 * system's part: it runs the main looper, creates, starts and destroys TvPlaybackService from the
 * recorded requests, and prints the notification when it changes.
 */
package console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.os.Looper;
import android.view.View;

import app.playback.PlaybackEngine;
import app.playback.PlaybackNotifier;
import bridge.ChannelCall;
import channel.CallHandler;
import com.dornevan.tv.android5.MainActivity;
import com.dornevan.tv.android5.playback.TvPlaybackService;
import reply.MethodResult;
import video.VideoPlaybackHolder;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.yaml.snakeyaml.Yaml;

/**
 * Console host: stands in for the Flutter engine's Dart UI and for the Android system around the
 * app. It launches MainActivity under Robolectric and runs one command a line (README lists them)
 * from a file or standard input, printing answers, events and the shown notification.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsoleHost {
  public static MainActivity activity;
  public static final List<Map> events = new ArrayList<>();
  public static boolean print;
  static ServiceController<TvPlaybackService> service;
  static int startId;
  static String shown;

  public static void main(String[] args) {
    if (args.length > 0) System.setProperty("console.commands", args[0]);
    Result result = JUnitCore.runClasses(ConsoleHost.class);
    for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
    // Robolectric leaves a non-daemon thread behind.
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    String file = System.getProperty("console.commands");
    BufferedReader in = new BufferedReader(
        file != null ? new FileReader(file) : new InputStreamReader(System.in));
    print = true;
    start();
    for (String line; (line = in.readLine()) != null; ) {
      if (line.isBlank() || line.startsWith("#")) continue;
      say("> " + line);
      command(line.trim().split(" ", 3));
    }
  }

  /** Launches MainActivity with the engine as a new process has it. */
  public static MainActivity start() {
    PlaybackEngine.audioManager = null;
    PlaybackEngine.session = null;
    PlaybackEngine.player = null;
    PlaybackEngine.listeners.clear();
    PlaybackEngine.volume = 1F;
    PlaybackNotifier.eventSink = null;
    VideoPlaybackHolder.videoView = null;
    TvPlaybackService.instance = null;
    events.clear();
    service = null;
    shown = null;
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    return activity;
  }

  static void command(String[] c) throws Exception {
    String rest = c.length > 2 ? c[2] : null;
    switch (c[0]) {
      case "call":
        String[] m = rest.split(" ", 2);
        call(c[1], m[0], m.length > 1 ? new Yaml().load(m[1]) : null);
        break;
      case "listen":
        listen(c[1]);
        break;
      case "wait":
        pass(Long.parseLong(c[1]));
        break;
      case "source":
        String[] o = c[2].split(" ");
        source(c[1], Integer.parseInt(o[0]), Arrays.copyOfRange(o, 1, o.length));
        break;
      case "tap":
        tap(c[1]);
        break;
      case "key":
        key(c[1], rest != null ? Long.parseLong(rest) : 0);
        break;
      case "focus":
        focus(c[1]);
        break;
      case "show":
        View view = activity.showView(named(activity.viewFactories, c[1]), rest != null ? new Yaml().load(rest) : null);
        say("shown " + view.getClass().getSimpleName());
        break;
      case "videoerror":
        shadowOf(VideoPlaybackHolder.videoView).getOnErrorListener()
            .onError(null, Integer.parseInt(c[1]), 0);
        break;
      default:
        say("unknown command " + c[0]);
    }
    settle();
  }

  /** Lets time pass on the main looper. */
  public static void pass(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    settle();
  }

  /** Calls a method on the channel whose name ends with /channel, and answers what came back. */
  public static Object call(String channel, String method, Object arguments) {
    Object[] answer = {"no answer"};
    activity.messenger.callHandlers.get(named(activity.messenger.callHandlers, channel)).onCall(new ChannelCall(method, arguments),
        new MethodResult() {
          @Override
          public void success(Object result) {
            answer[0] = result;
            say("answer: " + result);
          }

          @Override
          public void error(String code, String message, Object details) {
            answer[0] = "error: " + code + " " + message;
            say((String) answer[0]);
          }

          @Override
          public void notImplemented() {
            answer[0] = "notImplemented";
            say("notImplemented");
          }
        });
    settle();
    return answer[0];
  }

  /** Listens on the event channel; every event is kept in events and printed. */
  public static void listen(String channel) {
    activity.messenger.streamHandlers.get(named(activity.messenger.streamHandlers, channel)).onListen(null, event -> {
      events.add((Map) event);
      say("event: " + event);
    });
  }

  /** The registered name that ends with /suffix. */
  static String named(Map<String, ?> registered, String suffix) {
    for (String name : registered.keySet()) {
      if (name.endsWith("/" + suffix)) return name;
    }
    throw new IllegalArgumentException("nothing registered as " + suffix);
  }

  /** Declares a source the device can play: source URI LENGTH [error AT CODE] [stall AT FOR]. */
  public static void source(String uri, int durationMs, String... options) {
    ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(durationMs, 0);
    for (int i = 0; i + 2 < options.length; i += 3) {
      int at = Integer.parseInt(options[i + 1]);
      int value = Integer.parseInt(options[i + 2]);
      if (options[i].equals("error")) info.scheduleErrorAtOffset(at, MediaPlayer.MEDIA_ERROR_UNKNOWN, value);
      else info.scheduleBufferUnderrunAtOffset(at, value);
    }
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), info);
  }

  /** Fires the shown notification's action whose intent ends with the name (previous, toggle, next, stop). */
  public static void tap(String name) throws Exception {
    for (Notification.Action action : notification().actions) {
      if (shadowOf(action.actionIntent).getSavedIntent().getAction().endsWith("." + name.toUpperCase())) {
        action.actionIntent.send();
      }
    }
    settle();
  }

  /** A remote's media key, delivered to the app's media session as the system does. */
  public static void key(String name, long positionMs) throws Exception {
    Field field = MediaSession.class.getDeclaredField("mCbStub");
    field.setAccessible(true);
    Object stub = field.get(PlaybackEngine.session);
    String method = name.equals("seek") ? "onSeekTo" : "on" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
    for (Method m : stub.getClass().getMethods()) {
      if (!m.getName().equals(method)) continue;
      m.setAccessible(true);
      if (name.equals("seek")) m.invoke(stub, activity.getPackageName(), 0, 0, positionMs);
      else m.invoke(stub, activity.getPackageName(), 0, 0);
    }
    settle();
  }

  /** An audio focus change (duck, transient, loss, gain) for the listener that last asked focus. */
  public static void focus(String change) {
    int code = change.equals("duck") ? AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
        : change.equals("transient") ? AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
        : change.equals("loss") ? AudioManager.AUDIOFOCUS_LOSS : AudioManager.AUDIOFOCUS_GAIN;
    AudioManager am = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
    shadowOf(am).getLastAudioFocusRequest().listener.onAudioFocusChange(code);
    if (PlaybackEngine.player != null) say("player volume " + shadowOf(PlaybackEngine.player).getLeftVolume());
    settle();
  }

  public static Notification notification() {
    return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(23063);
  }

  /**
   * Does what the system does after each command: runs the main looper, creates, starts and
   * destroys TvPlaybackService as the app asked, and prints the notification when it changed.
   */
  public static void settle() {
    shadowOf(Looper.getMainLooper()).idle();
    var app = shadowOf(RuntimeEnvironment.getApplication());
    for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
      if (service == null) service = Robolectric.buildService(TvPlaybackService.class, intent).create();
      service.withIntent(intent).startCommand(0, ++startId);
    }
    boolean stopped = false;
    while (app.getNextStoppedService() != null) stopped = true;
    if (stopped && service != null) {
      service.destroy();
      service = null;
    }
    shadowOf(Looper.getMainLooper()).idle();
    Notification n = notification();
    String text = n == null ? "none" : n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
        + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " " + actionTitles(n)
        + ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0 ? " ongoing" : "");
    if (!text.equals(shown)) say("notification: " + (shown = text));
  }

  public static List<String> actionTitles(Notification n) {
    List<String> titles = new ArrayList<>();
    for (Notification.Action action : n.actions) titles.add(action.title.toString());
    return titles;
  }

  static void say(String line) {
    if (print) System.out.println(line);
  }
}
