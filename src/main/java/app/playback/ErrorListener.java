package app.playback;

import android.media.MediaPlayer;
import android.util.Log;

import video.VideoPlaybackHolder;

/**
 * Mode 0 reports audio player errors with a readable message; any other
 * mode drops the failed video view.
 */
public final class ErrorListener implements MediaPlayer.OnErrorListener {
  public final int mode;

  public ErrorListener(int mode) {
    this.mode = mode;
  }

  @Override
  public final boolean onError(MediaPlayer mp, int what, int extra) {
    switch (mode) {
      // Mode 0 is the audio player. Any other mode handles the video view.
      case 0: {
        // Both codes are logged. MediaPlayer puts the error code in "extra", which chooses the
        // reported code.
        Log.w("TvPlaybackEngine", "MediaPlayer error what=" + what + " extra=" + extra);
        String code;
        String message;
        switch (extra) {
          case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
            code = "unsupported";
            message = "\u65e0\u6cd5\u64ad\u653e\uff1aAndroid 5 \u8bbe\u5907\u4e0d\u652f\u6301\u8be5\u97f3\u9891\u683c\u5f0f\uff0c\u8bf7\u5728\u670d\u52a1\u7aef\u8f6c\u6362\u4e3a MP3 \u6216 FLAC\u3002";
            break;
          case MediaPlayer.MEDIA_ERROR_MALFORMED:
            code = "malformed";
            message = "\u65e0\u6cd5\u64ad\u653e\uff1a\u97f3\u9891\u6587\u4ef6\u5df2\u635f\u574f\u6216\u683c\u5f0f\u4e0d\u53d7\u652f\u6301\u3002";
            break;
          case MediaPlayer.MEDIA_ERROR_IO:
            code = "io";
            message = "\u65e0\u6cd5\u8bfb\u53d6\u97f3\u9891\uff1a\u8bf7\u68c0\u67e5\u7f51\u7edc\u4e0e\u670d\u52a1\u5668\u5730\u5740\u3002";
            break;
          case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
            code = "timeout";
            message = "\u64ad\u653e\u8d85\u65f6\uff1a\u8bf7\u68c0\u67e5\u7f51\u7edc\u8fde\u63a5\u540e\u91cd\u8bd5\u3002";
            break;
          // Any "extra" not listed above is reported as "unknown".
          default:
            code = "unknown";
            message = "\u64ad\u653e\u5931\u8d25\uff1a\u8bbe\u5907\u89e3\u7801\u5668\u8fd4\u56de\u672a\u77e5\u9519\u8bef\u3002";
            break;
        }
        PlaybackEngine.handleFailure(code, message);
        // Returning true marks the error handled, so MediaPlayer does not call the completion
        // listener afterwards.
        return true;
      }
      default:
        // With the view dropped, later video calls succeed without doing anything.
        VideoPlaybackHolder.videoView = null;
        return true;
    }
  }
}
