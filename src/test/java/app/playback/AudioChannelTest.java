/*
 * Exercises the playback method channel and the playback_events stream through the handlers that
 * MainActivity registers, with ConsoleHost standing in for the Dart side. Every test starts from a
 * fresh activity and reset engine statics, and registers a 10000 ms fake source for URI. Time
 * moves only through pass, so timed behaviour such as position ticks, completion, scheduled errors
 * and buffering stalls happens at known offsets. Events are read back from ConsoleHost.events in
 * arrival order.
 */
package app.playback;

import static console.ConsoleHost.call;
import static console.ConsoleHost.events;
import static console.ConsoleHost.pass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;

import console.ConsoleHost;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The audio channel and the event stream, through MainActivity's registered channels. */
@RunWith(RobolectricTestRunner.class)
public class AudioChannelTest {
  /**
   * The one source that the setup registers and that load plays; other URIs have no media info
   * unless a test adds it.
   */
  static final String URI = "http://media.test/one.mp3";

  @Before
  public void start() {
    // Resets the engine statics and launches MainActivity, then subscribes before any load so that
    // no event is missed.
    ConsoleHost.start();
    ConsoleHost.listen("playback_events");
    ConsoleHost.source(URI, 10000);
  }

  static void load(boolean autoPlay) {
    // Map.of rejects null values, so every key here must carry a real value.
    call("playback", "load", Map.of("uri", URI, "title", "One", "artist", "Someone", "autoPlay", autoPlay));
  }

  static Map state() {
    return (Map) call("playback", "state", null);
  }

  static List<String> names() {
    List<String> names = new ArrayList<>();
    // Event names in arrival order, with + added when the event has isPlaying true; for example, a
    // playing state event reads state+.
    for (Map event : events) names.add(event.get("event") + (Boolean.TRUE.equals(event.get("isPlaying")) ? "+" : ""));
    return names;
  }

  static Map last(String name) {
    Map found = null;
    // Keeps overwriting the match, so the result is the latest event of that name, or null when
    // none came.
    for (Map event : events) if (name.equals(event.get("event"))) found = event;
    return found;
  }

  @Test
  public void loadWithAutoPlayPreparesPlaysAndTicks() {
    load(true);
    // With autoPlay, the load must send exactly a stopped state, then prepared, then a playing
    // state.
    assertEquals(List.of("state", "prepared", "state+"), names());
    assertEquals("One", last("state").get("title"));
    assertEquals(10000L, ((Number) last("prepared").get("durationMs")).longValue());
    // After 1100 ms of looper time, the latest position event must report 1000 ms, not 1100.
    pass(1100);
    assertEquals(1000, last("position").get("positionMs"));
    // Loading must have created the media session.
    assertNotEquals(null, PlaybackEngine.session);
  }

  @Test
  public void loadWithoutAutoPlayWaitsForPlay() {
    load(false);
    assertEquals(false, state().get("isPlaying"));
    call("playback", "play", null);
    assertEquals(true, state().get("isPlaying"));
    call("playback", "pause", null);
    // While paused, a full second must pass without a single position event.
    pass(1000);
    assertEquals(false, state().get("isPlaying"));
    assertNull(last("position"));
  }

  @Test
  public void stopClearsTheTrack() throws Exception {
    load(true);
    call("playback", "stop", null);
    // Stop must clear the track, report a zero duration and remove the notification.
    assertEquals(false, state().get("hasTrack"));
    assertEquals(0L, ((Number) last("state").get("durationMs")).longValue());
    assertNull(ConsoleHost.notification());
    // Registers the source again with a 1000 ms preparation delay. The calls only idle the looper
    // without moving the clock, so the next stop lands while the player is still preparing.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URI), new ShadowMediaPlayer.MediaInfo(10000, 1000));
    load(true);
    call("playback", "stop", null);
    // The session's current playback state is read through its private field, which Robolectric
    // keeps as the platform does.
    Field sessionState = MediaSession.class.getDeclaredField("mPlaybackState");
    sessionState.setAccessible(true);
    assertEquals(PlaybackState.STATE_STOPPED, ((PlaybackState) sessionState.get(PlaybackEngine.session)).getState());
  }

  @Test
  public void seekToIsClampedToTheTrack() {
    load(false);
    // 99999 on a 10000 ms track clamps to 10000, and -5 clamps to 0; each 100 ms pass lets the
    // shadow player finish the seek.
    call("playback", "seekTo", Map.of("positionMs", 99999));
    pass(100);
    assertEquals(10000, state().get("positionMs"));
    call("playback", "seekTo", Map.of("positionMs", -5));
    pass(100);
    assertEquals(0, state().get("positionMs"));
  }

  @Test
  public void setVolumeIsKeptInZeroToOne() {
    load(true);
    // 3 clamps to 1F and -0.5 to 0F, and the player's own left volume follows the clamped value.
    call("playback", "setVolume", Map.of("volume", 3));
    assertEquals(1F, state().get("volume"));
    call("playback", "setVolume", Map.of("volume", -0.5));
    assertEquals(0F, last("state").get("volume"));
    assertEquals(0F, shadowOf(PlaybackEngine.player).getLeftVolume(), 0F);
    // A volume set before a new load must carry over to the new player: 0.5 set, then load, and
    // the left volume reads 0.5.
    call("playback", "setVolume", Map.of("volume", 0.5));
    load(true);
    assertEquals(0.5F, shadowOf(PlaybackEngine.player).getLeftVolume(), 0F);
  }

  @Test
  public void capabilitiesAndUnknownMethods() {
    // Capabilities answer without any track loaded; an unknown method answers notImplemented, not
    // an error.
    Map capabilities = (Map) call("playback", "capabilities", null);
    assertEquals(true, capabilities.get("audioPlayback"));
    assertTrue(((List) capabilities.get("supportedFormats")).contains("flac"));
    assertEquals("notImplemented", call("playback", "shuffle", null));
  }

  @Test
  public void releaseDropsPlayerAndSession() {
    load(true);
    // Release drops the player and the session, yet the state method still answers, as not
    // playing.
    call("playback", "release", null);
    assertNull(PlaybackEngine.player);
    assertNull(PlaybackEngine.session);
    assertEquals(false, state().get("isPlaying"));
  }

  @Test
  public void aBlankOrMissingUriIsAnArgumentError() {
    // ConsoleHost turns an error reply into "error: CODE message". Both blank and missing URIs
    // must give the ARGUMENT code before any event is sent.
    assertTrue(((String) call("playback", "load", Map.of("uri", "  "))).startsWith("error: ARGUMENT "));
    assertTrue(((String) call("playback", "load", Map.of())).startsWith("error: ARGUMENT "));
    assertTrue(events.isEmpty());
  }

  @Test
  public void aSourceTheDeviceCannotOpenFailsAsMalformed() {
    // A URI without registered media info must send only one error event, with the code malformed.
    call("playback", "load", Map.of("uri", "http://media.test/unknown.mp3"));
    assertEquals(List.of("error"), names());
    assertEquals("malformed", last("error").get("code"));
  }

  @Test
  public void decoderErrorsAreReportedByExtraAndStopTheEngine() {
    // Schedules a decoder error with extra -1004 at 1000 ms into playback.
    ConsoleHost.source(URI, 10000, "error", "1000", "-1004");
    load(true);
    // By 1500 ms the error has fired: it must report io, drop the player and remove the
    // notification.
    pass(1500);
    assertEquals("io", last("error").get("code"));
    assertNull(PlaybackEngine.player);
    assertNull(ConsoleHost.notification());
    List<String> messages = new ArrayList<>();
    // Each extra is passed straight to a new ErrorListener and must give the code at the same
    // index; the last pair, with extra 1, expects unknown.
    String[] codes = {"unsupported", "malformed", "io", "timeout", "unknown"};
    int[] extras = {-1010, -1007, -1004, -110, 1};
    for (int i = 0; i < extras.length; i++) {
      new ErrorListener(0).onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, extras[i]);
      assertEquals(codes[i], last("error").get("code"));
      messages.add((String) last("error").get("message"));
    }
    // All five codes must come with five distinct messages.
    assertEquals(5, messages.stream().distinct().count());
  }

  @Test
  public void theEndOfTheTrackSendsCompleted() {
    load(true);
    // 10500 ms covers the 10000 ms track, so the last event must be completed and playback must
    // have stopped.
    pass(10500);
    assertEquals("completed", events.get(events.size() - 1).get("event"));
    assertEquals(false, state().get("isPlaying"));
  }

  @Test
  public void aBufferingStallIsReportedInState() {
    // A buffer underrun 500 ms in that lasts 300 ms, ending within the second that is passed next.
    ConsoleHost.source(URI, 10000, "stall", "500", "300");
    load(true);
    // Drops the events from the load so that only those from the stall are counted.
    events.clear();
    pass(1000);
    List<Object> buffering = new ArrayList<>();
    for (Map event : events) if ("state".equals(event.get("event"))) buffering.add(event.get("buffering"));
    // Exactly two state events must come in that second: buffering true when the stall starts and
    // false when it ends.
    assertEquals(List.of(true, false), buffering);
  }
}
