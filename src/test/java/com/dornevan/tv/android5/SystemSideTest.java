/*
 * Exercises the system side of playback: TvPlaybackService in the foreground, its notification and
 * actions, media keys delivered to the session, and audio focus changes. Setup loads a 60000 ms
 * track without an autoPlay key, and the first toggle tap pausing shows that playback is then
 * running. ConsoleHost's settle starts and destroys the service as the app asks, so each step can
 * read the posted notification and TvPlaybackService.instance right away.
 */
package com.dornevan.tv.android5;

import static console.ConsoleHost.call;
import static console.ConsoleHost.events;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import app.playback.PlaybackEngine;
import com.dornevan.tv.android5.playback.TvPlaybackService;
import console.ConsoleHost;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** TvPlaybackService, its notification and actions, media keys and audio focus, as the system runs them. */
@RunWith(RobolectricTestRunner.class)
public class SystemSideTest {
  static final String URI = "http://media.test/one.mp3";

  @Before
  public void start() {
    ConsoleHost.start();
    ConsoleHost.listen("playback_events");
    ConsoleHost.source(URI, 60000);
    call("playback", "load", Map.of("uri", URI, "title", "One", "artist", "Someone"));
  }

  static boolean playing() {
    return (Boolean) ((Map) call("playback", "state", null)).get("isPlaying");
  }

  static String lastEvent() {
    return (String) events.get(events.size() - 1).get("event");
  }

  @Test
  public void theServiceShowsTheTrackInTheForeground() {
    Notification n = ConsoleHost.notification();
    // The posted notification must be the same one that the service put in the foreground.
    assertEquals(n, shadowOf(TvPlaybackService.instance).getLastForegroundNotification());
    assertEquals("One", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("Someone", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals(4, n.actions.length);
    assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    // Pausing must change the title of the second action and clear the ongoing flag, so the
    // notification is no longer ongoing.
    String pauseTitle = n.actions[1].title.toString();
    call("playback", "pause", null);
    n = ConsoleHost.notification();
    assertTrue(!pauseTitle.equals(n.actions[1].title.toString()));
    assertEquals(0, n.flags & Notification.FLAG_ONGOING_EVENT);
    // A track loaded without a title must still show a non-empty title that differs from the
    // previous one.
    ConsoleHost.source("http://media.test/two.mp3", 60000);
    call("playback", "load", Map.of("uri", "http://media.test/two.mp3"));
    n = ConsoleHost.notification();
    assertTrue(n.extras.getCharSequence(Notification.EXTRA_TITLE).length() > 0);
    assertTrue(!"One".contentEquals(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
  }

  @Test
  public void notificationActionsReachTheEngine() throws Exception {
    // Two toggles return to playing; next and previous only send skip events, while stop ends the
    // service, removes the notification and clears the track.
    ConsoleHost.tap("toggle");
    assertEquals(false, playing());
    ConsoleHost.tap("toggle");
    assertEquals(true, playing());
    ConsoleHost.tap("next");
    assertEquals("skipNext", lastEvent());
    ConsoleHost.tap("previous");
    assertEquals("skipPrevious", lastEvent());
    ConsoleHost.tap("stop");
    assertNull(TvPlaybackService.instance);
    assertNull(ConsoleHost.notification());
    assertEquals(false, ((Map) call("playback", "state", null)).get("hasTrack"));
  }

  @Test
  public void mediaKeysReachTheEngine() throws Exception {
    // Keys go through the session's callback binder, as a remote's keys would; a seek to 30000
    // must reach at least 30000 ms after 100 ms.
    ConsoleHost.key("pause", 0);
    assertEquals(false, playing());
    ConsoleHost.key("play", 0);
    assertEquals(true, playing());
    ConsoleHost.key("next", 0);
    assertEquals("skipNext", lastEvent());
    ConsoleHost.key("seek", 30000);
    ConsoleHost.pass(100);
    assertTrue((Integer) ((Map) call("playback", "state", null)).get("positionMs") >= 30000);
    ConsoleHost.key("stop", 0);
    assertNull(TvPlaybackService.instance);
  }

  @Test
  public void audioFocusDucksPausesAndResumes() {
    // Ducking at volume 0.8 must give a player volume of 0.24 (0.8 × 0.3) while the stored volume
    // stays 0.8. A transient loss pauses and a gain resumes at 0.8. A full loss pauses, a later
    // gain must not resume it, and the service must stay.
    call("playback", "setVolume", Map.of("volume", 0.8));
    ConsoleHost.focus("duck");
    assertEquals(0.24F, shadowOf(PlaybackEngine.player).getLeftVolume(), 0.001F);
    assertEquals(0.8F, PlaybackEngine.volume, 0F);
    ConsoleHost.focus("transient");
    assertEquals(false, playing());
    ConsoleHost.focus("gain");
    assertEquals(true, playing());
    assertEquals(0.8F, shadowOf(PlaybackEngine.player).getLeftVolume(), 0.001F);
    ConsoleHost.focus("loss");
    assertEquals(false, playing());
    ConsoleHost.focus("gain");
    assertEquals(false, playing());
    assertNotNull(TvPlaybackService.instance);
  }
}
