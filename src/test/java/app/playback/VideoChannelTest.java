/*
 * Checks the native video view created by MainActivity's view factory and driven over the video
 * method channel. The test shows a view through the factory and plays, pauses and seeks it through
 * channel calls. It then fires the view's error listener and checks that the channel falls back to
 * the no-view answers of VideoPlaybackHolder.stateOf.
 */
package app.playback;

import static console.ConsoleHost.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.VideoView;

import console.ConsoleHost;
import video.VideoPlaybackHolder;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The native video view from MainActivity's view factory, controlled over the video channel. */
@RunWith(RobolectricTestRunner.class)
public class VideoChannelTest {
  static Map state() {
    return (Map) call("video", "state", null);
  }

  @Test
  public void theVideoChannelControlsTheShownView() {
    ConsoleHost.start();
    // The view type is derived from the diagnostics channel name by swapping its last segment, so
    // both names must share one prefix.
    String type = ConsoleHost.activity.channelName.replace("/diagnostics", "/video_view");
    VideoView view = (VideoView) ConsoleHost.activity.showView(type, Map.of("uri", "http://media.test/clip.mp4"));
    assertEquals("http://media.test/clip.mp4", shadowOf(view).getVideoURIString());
    call("video", "seekTo", Map.of("positionMs", 1500));
    assertEquals(1500, state().get("positionMs"));
    // A numeric string is accepted and parsed ("2500" seeks to 2500), while a non-numeric one must
    // give the ARGUMENT error.
    call("video", "seekTo", Map.of("positionMs", "2500"));
    assertEquals(2500, state().get("positionMs"));
    assertTrue(((String) call("video", "seekTo", Map.of("positionMs", "later"))).startsWith("error: ARGUMENT "));
    call("video", "play", null);
    assertEquals(true, state().get("isPlaying"));
    call("video", "pause", null);
    assertEquals(false, state().get("isPlaying"));
    // The error listener must clear the shared holder; after that, play answers null and state
    // reports not playing at 0 of 0.
    shadowOf(view).getOnErrorListener().onError(null, 1, 0);
    assertNull(VideoPlaybackHolder.videoView);
    assertEquals(null, call("video", "play", null));
    assertEquals(Map.of("isPlaying", false, "positionMs", 0, "durationMs", 0), state());
  }
}
