/*
 * Serves channel method calls, choosing by mode between the audio engine and the shared video
 * view. Both paths answer a null or unknown method name with notImplemented. Any exception thrown
 * while handling a call becomes an error reply. Audio calls forward to static PlaybackEngine
 * methods and fields. Video calls act on VideoPlaybackHolder.videoView and still report success
 * when no view is attached.
 */
package app.playback;

import android.view.View;
import android.widget.VideoView;

import java.util.LinkedHashMap;
import java.util.Map;

import bridge.ChannelCall;
import channel.CallHandler;
import collection.MapUtils;
import focus.FocusChecker;
import reply.MethodResult;
import text.StringUtils;
import video.VideoPlaybackHolder;

/**
 * Mode 0 dispatches the audio engine's method calls: `load`, `play`,
 * `pause`, `stop`, `seekTo`, `setVolume`, `state`, `capabilities` and
 * `release`. Any other mode controls the native video view: `seekTo`,
 * `play`, `pause` and `state`.
 */
public final class PlaybackMethodHandler implements CallHandler, FocusChecker {
  public final int mode;

  public PlaybackMethodHandler(int mode) {
    this.mode = mode;
  }

  @Override
  public boolean isFocused(View view) {
    // hasFocus is also true when a descendant of the view holds focus.
    return view.hasFocus();
  }

  @Override
  public void onCall(ChannelCall call, MethodResult result) {
    switch (mode) {
      case 0:
        handleAudioCall(call, result);
        return;
      default:
        handleVideoCall(call, result);
        return;
    }
  }

  /**
   * Arguments are cast directly. A string or boolean argument of the wrong type throws
   * ClassCastException, and the catch turns it into a PLAYBACK error carrying the exception
   * message.
   */
  private static void handleAudioCall(ChannelCall call, MethodResult result) {
    try {
      String method = call.method;
      if (method != null) {
        switch (method) {
          case "state":
            result.success(PlaybackEngine.getSnapshot());
            return;
          case "capabilities":
            result.success(PlaybackEngine.getCapabilities());
            return;
          case "load": {
            String uri = (String) call.argument("uri");
            // A missing or blank uri is refused before any engine state changes.
            if (uri == null || StringUtils.isBlank(uri)) {
              result.error("ARGUMENT", "\u7f3a\u5c11\u97f3\u9891\u5730\u5740", null);
              return;
            }
            Object h = call.argument("headers");
            Map headers;
            // A non-map value becomes MapUtils.EMPTY. Otherwise keys and values are converted with
            // toString in insertion order, and pairs with a null key or value are dropped, so
            // {"Range": 0, "X": null} gives {"Range": "0"}.
            if (!(h instanceof Map)) {
              headers = MapUtils.EMPTY;
            } else {
              headers = new LinkedHashMap<>();
              for (Map.Entry<?, ?> e : ((Map<?, ?>) h).entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                  headers.put(e.getKey().toString(), e.getValue().toString());
                }
              }
            }
            String title = (String) call.argument("title");
            String artist = (String) call.argument("artist");
            String album = (String) call.argument("album");
            Object dur = call.argument("durationMs");
            String artwork = (String) call.argument("artworkUri");
            Boolean autoPlay = (Boolean) call.argument("autoPlay");
            // Missing text fields become empty strings, a non-numeric durationMs becomes 0, and
            // artworkUri may stay null. autoPlay is true unless it is passed as false.
            PlaybackEngine.load(
              uri, headers,
              title != null ? title : "",
              artist != null ? artist : "",
              album != null ? album : "",
              dur instanceof Number ? ((Number) dur).longValue() : 0L,
              artwork,
              autoPlay == null || autoPlay
            );
            result.success(null);
            return;
          }
          case "play": {
            PlaybackEngine.resume();
            result.success(null);
            return;
          }
          case "pause": {
            PlaybackEngine.pause();
            PlaybackEngine.emitState();
            result.success(null);
            return;
          }
          case "stop": {
            PlaybackEngine.stop();
            result.success(null);
            return;
          }
          case "seekTo": {
            Object p = call.argument("positionMs");
            PlaybackEngine.seekTo(p instanceof Number ? ((Number) p).longValue() : 0L);
            result.success(null);
            return;
          }
          case "setVolume": {
            Object v = call.argument("volume");
            // A non-numeric volume defaults to 1.0 and passes through toVolume. The result is
            // stored before it is applied, because focus gain and ducking later read the stored
            // field.
            PlaybackEngine.volume = VideoPlaybackHolder.toVolume(v instanceof Number ? ((Number) v).floatValue() : 1.0F);
            PlaybackEngine.setVolume(PlaybackEngine.volume);
            PlaybackEngine.emitState();
            result.success(null);
            return;
          }
          case "release": {
            // The poller is removed first so no further position ticks are scheduled during
            // teardown. The flags are cleared last so a following state call reports no track and
            // no playback.
            PlaybackEngine.handler.removeCallbacks(PlaybackEngine.positionPoller);
            PlaybackEngine.releasePlayer();
            PlaybackEngine.releaseAudioFocus();
            PlaybackEngine.stopService();
            if (PlaybackEngine.session != null) PlaybackEngine.session.release();
            // Nulling the session lets a repeated release skip the session step.
            PlaybackEngine.session = null;
            PlaybackEngine.isPlaying = false;
            PlaybackEngine.hasTrack = false;
            result.success(null);
            return;
          }
          default:
            break;
        }
      }
      result.notImplemented();
    } catch (Exception e) {
      result.error("PLAYBACK", e.getMessage() != null ? e.getMessage() : "\u64ad\u653e\u5931\u8d25", null);
    }
  }

  /**
   * The view is read once on entry, so every branch acts on this reference even if the holder is
   * cleared while the call runs.
   */
  private static void handleVideoCall(ChannelCall call, MethodResult result) {
    VideoView vv = VideoPlaybackHolder.videoView;
    try {
      String method = call.method;
      if (method != null) {
        switch (method) {
          case "seekTo": {
            Object p = call.argument("positionMs");
            Long pos;
            // A string position goes through StringUtils.toLongOrNull. A null result, or any other
            // argument type, gives an ARGUMENT error.
            if (p instanceof Number) pos = ((Number) p).longValue();
            else if (p instanceof String) pos = StringUtils.toLongOrNull((String) p);
            else pos = null;
            if (pos == null) {
              result.error("ARGUMENT", "\u7f3a\u5c11\u8d77\u64ad\u4f4d\u7f6e", null);
              return;
            }
            // VideoView.seekTo takes int milliseconds, so the long is narrowed here.
            if (vv != null) vv.seekTo((int) pos.longValue());
            result.success(null);
            return;
          }
          case "play": {
            // The isPlaying checks make repeated play or pause calls do nothing.
            if (vv != null && !vv.isPlaying()) vv.start();
            result.success(null);
            return;
          }
          case "pause": {
            if (vv != null && vv.isPlaying()) vv.pause();
            result.success(null);
            return;
          }
          case "state":
            // stateOf receives the view captured above, which may be null.
            result.success(VideoPlaybackHolder.stateOf(vv));
            return;
          default:
            break;
        }
      }
      result.notImplemented();
    } catch (Exception e) {
      result.error("FAILED", e.getMessage() != null ? e.getMessage() : "\u89c6\u9891\u63a7\u5236\u5931\u8d25", null);
    }
  }
}
