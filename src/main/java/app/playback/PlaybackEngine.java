/*
 * Plays one audio stream through a single MediaPlayer, with all state held in static fields shared
 * by every caller. load() releases any previous player, stores the track metadata, creates the
 * MediaSession on first use, then configures and asynchronously prepares a new player and starts
 * the playback service. pause, resume, seekTo, stop and handleFailure change the boolean state
 * bits. updatePlaybackState() then maps those bits onto the MediaSession, and notifyListeners()
 * sends event maps, with track info added, to each registered ValueFunction. init() must run
 * before load(), which otherwise only emits an "unavailable" error.
 */
package app.playback;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dornevan.tv.android5.playback.TvPlaybackService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import bridge.ChannelBinding;
import collection.MapBuilders;
import collections.ArrayUtils;
import core.KeyValue;
import function.ValueFunction;
import video.VideoPlaybackHolder;

/**
 * 兼容 Android 5.0 的播放引擎。
 *
 * 底层用 MediaPlayer（播放单流音频）；加载音轨时拉起 {@link TvPlaybackService}
 * （Android O+ 走前台服务，旧版走普通 Service），并通过 {@link MediaSession}
 * 把播放状态同步到系统通知与锁屏。
 */
public abstract class PlaybackEngine {
    private static final String TAG = "TvPlaybackEngine";

    /** 主线程 Handler，用于 position 轮询。 */
    public static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set by init() to the application context; load() and stopService() do nothing useful while
     * it is null.
     */
    public static Context appContext;
    /**
     * Looked up once in init(); it stays null if the system returns no AudioManager, and focus
     * calls are then skipped.
     */
    public static AudioManager audioManager;
    /**
     * Null when nothing is loaded, after releasePlayer(), and during the window before load()
     * assigns a new instance.
     */
    public static MediaPlayer player;
    /**
     * Created lazily by the first load() and never cleared in this class, so later loads reuse the
     * same session.
     */
    public static MediaSession session;

    /**
     * notifyListeners iterates over a copy, so a listener may add or remove entries from inside
     * its own callback.
     */
    public static final ArrayList<ValueFunction> listeners = new ArrayList<>();

    /**
     * Posted on the main-thread handler 500 ms after playback starts, and removed by pause(),
     * releasePlayer() and stop().
     */
    public static final ProgressTicker positionPoller = new ProgressTicker();
    public static final AudioFocusHandler audioFocusListener = new AudioFocusHandler();

    public static ChannelBinding primaryBinding;
    public static ChannelBinding secondaryBinding;

    // 下一首 / 上一首请求（由启动时设置）
    public static SkipCommand nextRequest;
    public static SkipCommand previousRequest;

    // ── 当前曲目信息（存引擎侧，给 snapshot 提供 title/artist/album/artworkUri）──
    public static String title = "";
    /**
     * These start as empty strings, so listener maps and metadata never carry a null title, artist
     * or album before the first load; artworkUri starts null.
     */
    public static String artist = "";
    public static String album = "";
    public static String artworkUri;

    // ── 状态机位（由回调与方法更新）──
    public static boolean hasTrack;
    /**
     * isPlaying follows successful start() and pause() calls, not the player's own isPlaying().
     */
    public static boolean isPlaying;
    public static boolean buffering;
    public static boolean preparing;
    /**
     * durationMs is preferred in events when positive; otherwise fallbackDurationMs, the
     * caller-supplied length, is reported.
     */
    public static long durationMs;
    public static long fallbackDurationMs;
    /**
     * Included in every listener event and snapshot, and applied to each new player in load().
     */
    public static float volume = 1f;

    // 重获音频焦点时是否恢复播放
    public static boolean resumeOnFocusGain;

    /** 归还音频焦点。 */
    public static void releaseAudioFocus() {
        AudioManager am = audioManager;
        // Without an AudioManager nothing is abandoned and resumeOnFocusGain is left as it was.
        if (am == null) return;
        // The same listener instance that resume() registers is passed here, so the framework can
        // match the earlier focus request.
        am.abandonAudioFocus(audioFocusListener);
        resumeOnFocusGain = false;
    }

    // 设置播放器左右声道音量
    public static void setVolume(float v) {
        // The converted gain g is applied to both channels; with no player the call does nothing,
        // and a player in the wrong state is only logged.
        float g = VideoPlaybackHolder.toVolume(v);
        try {
            MediaPlayer p = player;
            if (p != null) p.setVolume(g, g);
        } catch (IllegalStateException e) {      // 播放器状态不允许时只记日志
            Log.w(TAG, "setVolume failed: " + e.getMessage());
        }
    }

    // ── 绑定 / 注册 ──────────────────────────────────────────────────────────────

    public static void init(Context context) {
        // The application context is kept rather than the caller's, so a short-lived context is
        // not retained by these static fields.
        appContext = context.getApplicationContext();
        if (audioManager == null) {
            Object sysSvc = context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            audioManager = (sysSvc instanceof AudioManager) ? (AudioManager) sysSvc : null;
        }
    }

    public static Map<String, Object> getCapabilities() {
        // audioPlayback is true only after init() has run; the format lists are fixed values and
        // are not probed from the device.
        return MapBuilders.mapOfPairs(
                new KeyValue("audioPlayback", appContext != null),
                new KeyValue("backend", "android.media.MediaPlayer"),
                new KeyValue("apiLevel", Build.VERSION.SDK_INT),
                new KeyValue("supportsBackgroundService", Boolean.TRUE),
                // 本后端可播放与不可播放的格式
                new KeyValue("supportedFormats",
                        ArrayUtils.toList(new String[]{"mp3","aac","m4a","flac","ogg","opus","wav","amr"})),
                new KeyValue("unsupportedFormats",
                        ArrayUtils.toList(new String[]{"ape","dff","dsf","wv","tak","tta","mpc"}))
                );
    }

    public static void notifyListeners(Map<String, Object> bundle) {
        // Copying leaves the caller's map untouched; the track fields and volume then overwrite
        // any same-named keys in the bundle.
        Map<String, Object> out = new LinkedHashMap<>(bundle);
        out.put("title", title);
        out.put("artist", artist);
        out.put("album", album);
        out.put("artworkUri", artworkUri);
        out.put("volume", volume);
        // A listener that throws is logged and skipped, so the remaining listeners still receive
        // the event.
        for (ValueFunction l : new ArrayList<>(listeners)) {
            try {
                l.invoke(out);
            } catch (Exception e) {
                Log.w(TAG, "playback listener failed: " + e.getMessage());
            }
        }
    }

    public static void emitError(String code, String message) {
        // Error events report zero position and duration, whatever the player had reached.
        notifyListeners(MapBuilders.mapOfPairs(
                new KeyValue("event", "error"),
                new KeyValue("code", code),
                new KeyValue("message", message),
                new KeyValue("isPlaying", false),
                new KeyValue("buffering", false),
                new KeyValue("positionMs", 0),
                new KeyValue("durationMs", 0)
        ));
    }

    // ── position / state 事件 ─────────────────────────────────────────────────────

    public static void emitPosition() {
        // getCurrentPosition throws IllegalStateException in some player states, so the position
        // then falls back to 0; for example, durationMs 0 with fallbackDurationMs 180000 reports
        // durationMs 180000.
        MediaPlayer p = player;
        int pos = 0;
        if (p != null) {
            try { pos = p.getCurrentPosition(); } catch (IllegalStateException ignored) { }
        }
        notifyListeners(MapBuilders.mapOfPairs(
                new KeyValue("event", "position"),
                new KeyValue("positionMs", pos),
                new KeyValue("durationMs", durationMs > 0 ? durationMs : fallbackDurationMs),
                new KeyValue("isPlaying", isPlaying),
                new KeyValue("buffering", buffering)
        ));
    }

    public static void emitState() {
        MediaPlayer p = player;
        int pos = 0;
        if (p != null) {
            try { pos = p.getCurrentPosition(); } catch (IllegalStateException ignored) { }
        }
        // Same payload as emitPosition, under the "state" event name.
        notifyListeners(MapBuilders.mapOfPairs(
                new KeyValue("event", "state"),
                new KeyValue("positionMs", pos),
                new KeyValue("durationMs", durationMs > 0 ? durationMs : fallbackDurationMs),
                new KeyValue("isPlaying", isPlaying),
                new KeyValue("buffering", buffering)
        ));
    }

    // ── 失败处理 ─────────────────────────────────────────────────────────────────

    /** 播放失败：释放播放器、归还焦点、停止服务并下发 error 事件。 */
    public static void handleFailure(String code, String message) {
        Log.w(TAG, "playback failure code=" + code + " message=" + message);
        // The player is released first, with its callbacks detached, so no MediaPlayer callback
        // can fire while the flags are being reset.
        releasePlayer();
        isPlaying = false;
        preparing = false;
        buffering = false;
        releaseAudioFocus();
        // hasTrack is left true, so the session reports PAUSED rather than STOPPED; the error
        // event goes out last, after the session and service reflect the failure.
        updatePlaybackState();
        stopService();
        emitError(code, message);
    }

    // ── 方法分发 ──────────────────────────────────────────────────────────────────

    public static void load(String uri, Map<String, String> headers,
                     String title, String artist, String album, long fallbackDuration,
                     String artworkUri, boolean autoPlay) {
        Context ctx = appContext;
        if (ctx == null) {
            emitError("unavailable", "当前设备不支持音频播放（Android 5 兼容后端未就绪）");
            return;
        }
        // 换源先释放上一路播放器
        releasePlayer();
        // The parameters shadow the static fields, so the fields must be qualified with the class
        // name.
        PlaybackEngine.title = title;
        PlaybackEngine.artist = artist;
        PlaybackEngine.album = album;
        PlaybackEngine.artworkUri = artworkUri;
        // Negative or zero fallback lengths become 0; for example, -1 gives 0 and 240000 gives
        // 240000, and durationMs starts from that value.
        fallbackDurationMs = fallbackDuration > 0 ? fallbackDuration : 0;
        durationMs = fallbackDurationMs;
        hasTrack = true;
        // While the track is preparing, resume() returns early, and updatePlaybackState() reports
        // BUFFERING whatever isPlaying says.
        preparing = true;
        buffering = true;
        isPlaying = false;
        // MediaSession 延迟到首次加载时创建
        if (session == null) {
            MediaSession s = new MediaSession(ctx, "DorneVanTv5");
            s.setCallback(new MediaSessionCallback());
            // Android O 以下设置媒体按钮与传输控制标志
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // These flags are set only below API level O.
                s.setFlags(
                        MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS
                );
            }
            s.setActive(true);
            session = s;
            updatePlaybackState();
            updateMetadata();
        }
        updateMetadata();

        Uri parsed = Uri.parse(uri);
        MediaPlayer p = new MediaPlayer();
        // The field is assigned before setDataSource, so a failure below makes handleFailure
        // release this new instance rather than leak it.
        player = p;
        // The new player starts at the stored volume, not at MediaPlayer's full volume.
        setVolume(volume);
        try {
            p.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            // 播放期间持有 PARTIAL_WAKE_LOCK
            p.setWakeMode(ctx, android.os.PowerManager.PARTIAL_WAKE_LOCK);
            p.setDataSource(ctx, parsed, headers);
        } catch (IOException e) {
            handleFailure("io", "无法读取音频：请检查网络与服务器地址（" + e.getMessage() + "）");
            return;
        } catch (IllegalArgumentException e) {
            handleFailure("malformed", "无法播放：音频地址无效（" + e.getMessage() + "）");
            return;
        } catch (SecurityException e) {
            handleFailure("io", "无法读取音频：服务器拒绝了该请求（" + e.getMessage() + "）");
            return;
        } catch (IllegalStateException e) {
            handleFailure("malformed", "无法播放：播放器状态异常（" + e.getMessage() + "）");
            return;
        }
        p.setOnPreparedListener(new PreparedListener(autoPlay));
        p.setOnCompletionListener(new CompletionListener());
        p.setOnErrorListener(new ErrorListener(0));
        p.setOnInfoListener(new InfoListener());
        try {
            // prepareAsync returns at once; the outcome arrives through the prepared and error
            // listeners set above, while preparing stays true.
            p.prepareAsync();
        } catch (IllegalStateException e) {
            handleFailure("malformed", "无法播放：播放器无法准备该音频（" + e.getMessage() + "）");
            return;
        }
        // The service is started only after preparation has begun, and a failure to start it is
        // just logged.
        Intent serviceIntent = new Intent(ctx, TvPlaybackService.class);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationHelper.startForeground(ctx, serviceIntent);
            } else {
                ctx.startService(serviceIntent);
            }
        } catch (Exception e) {
            // 服务起不来不中断音频
            Log.w(TAG, "could not start playback service: " + e.getMessage());
        }
        // 是否自动起播由 prepared 回调按 autoPlay 决定，这里只下发 state
        emitState();
    }

    /**
     * With no player this returns without touching any state.
     */
    public static void pause() {
        MediaPlayer p = player;
        if (p == null) return;
        try {
            if (p.isPlaying()) p.pause();
        } catch (IllegalStateException e) {
            Log.w(TAG, "pause failed: " + e.getMessage());
        }
        // isPlaying is cleared even if pause() threw; this method updates the session and
        // notification but sends no listener event.
        isPlaying = false;
        handler.removeCallbacks(positionPoller);
        updatePlaybackState();
        PlaybackNotifier.refreshNotification();
    }

    /**
     * Calls made while preparing are ignored, so an early resume cannot start a player that is not
     * yet prepared.
     */
    public static void resume() {
        // 没有播放器或仍在准备时不做任何事
        if (player == null || preparing) return;
        AudioManager am = audioManager;
        if (am != null) am.requestAudioFocus(
                audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        startPlayback();
        emitState();
    }

    /** 开始播放并启动 position 轮询。 */
    public static void startPlayback() {
        // Does nothing when no player exists.
        MediaPlayer p = player;
        if (p == null) return;
        try {
            p.start();
            isPlaying = true;
            buffering = false;
            // Removing before posting keeps at most one poller pending, so repeated starts do not
            // stack ticks.
            handler.removeCallbacks(positionPoller);
            handler.postDelayed(positionPoller, 500);
            updatePlaybackState();
            PlaybackNotifier.refreshNotification();
        } catch (IllegalStateException e) {
            // A start that fails is treated as a full playback failure, which releases the player
            // and emits an error.
            handleFailure("malformed", "无法播放：播放器状态异常（" + e.getMessage() + "）");
        }
    }

    public static void releasePlayer() {
        handler.removeCallbacks(positionPoller);
        MediaPlayer p = player;
        // Clearing the field first means other methods see no player while this one is being torn
        // down.
        player = null;
        if (p == null) return;
        try {
            // Listeners are detached before reset so the reset cannot trigger completion or error
            // callbacks; reset failures are ignored and release is still attempted.
            p.setOnPreparedListener(null);
            p.setOnCompletionListener(null);
            p.setOnErrorListener(null);
            p.setOnInfoListener(null);
            p.reset();
        } catch (IllegalStateException ignored) { }
        try {
            p.release();
        } catch (Exception ignored) { }
    }

    public static void seekTo(long positionMs) {
        MediaPlayer p = player;
        if (p == null) return;
        // Negative positions clamp to 0, and when durationMs is known the position is capped at
        // it; for example, 250000 with durationMs 200000 seeks to 200000. With durationMs 0 there
        // is no upper bound.
        long clamped = Math.max(0, positionMs);
        if (durationMs > 0 && clamped > durationMs) clamped = durationMs;
        try {
            // Android O+ 交给 NotificationHelper 处理
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationHelper.seekClosest(p, clamped);
            } else {
                // The cast limits the position to Integer.MAX_VALUE milliseconds, roughly 24.8
                // days.
                p.seekTo((int) clamped);
            }
        } catch (IllegalStateException e) {
            Log.w(TAG, "seekTo failed: " + e.getMessage());
        }
        // 不等 MediaPlayer 回调，立即同步 position/state
        emitPosition();
        updatePlaybackState();
    }

    /**
     * Unlike the events, the snapshot reports durationMs as stored, without the fallback
     * substitution.
     */
    public static Map<String, Object> getSnapshot() {
        MediaPlayer p = player;
        int pos = 0;
        if (p != null) {
            try { pos = p.getCurrentPosition(); } catch (IllegalStateException ignored) { }
        }
        return MapBuilders.mapOfPairs(
                new KeyValue("hasTrack", hasTrack),
                new KeyValue("isPlaying", isPlaying),
                new KeyValue("buffering", buffering),
                new KeyValue("positionMs", pos),
                new KeyValue("durationMs", durationMs),
                new KeyValue("title", title),
                new KeyValue("artist", artist),
                new KeyValue("album", album),
                new KeyValue("artworkUri", artworkUri),
                new KeyValue("volume", volume)
        );
    }

    /**
     * Unlike handleFailure, this also clears hasTrack and both durations, so the session reports
     * STOPPED.
     */
    public static void stop() {
        handler.removeCallbacks(positionPoller);
        releasePlayer();
        isPlaying = false;
        preparing = false;
        buffering = false;
        hasTrack = false;
        durationMs = 0;
        fallbackDurationMs = 0;
        releaseAudioFocus();
        updatePlaybackState();
        stopService();
        // With the player already released, both events report position 0 and duration 0.
        emitPosition();
        emitState();
    }

    /** 停止播放服务。 */
    public static void stopService() {
        Context ctx = appContext;
        if (ctx == null) return;
        try {
            ctx.stopService(new Intent(ctx, TvPlaybackService.class));
        } catch (Exception e) {
            Log.w(TAG, "could not stop playback service: " + e.getMessage());
        }
    }

    /** 把当前曲目信息写入 MediaSession 元数据。 */
    public static void updateMetadata() {
        // Does nothing until load() has created the session; artworkUri is not written, and the
        // duration is durationMs as stored.
        MediaSession s = session;
        if (s == null) return;
        MediaMetadata.Builder b = new MediaMetadata.Builder();
        b.putString(MediaMetadata.METADATA_KEY_TITLE, title);
        b.putString(MediaMetadata.METADATA_KEY_ARTIST, artist);
        b.putString(MediaMetadata.METADATA_KEY_ALBUM, album);
        b.putLong(MediaMetadata.METADATA_KEY_DURATION, durationMs);
        s.setMetadata(b.build());
    }

    public static void updatePlaybackState() {
        MediaSession s = session;
        if (s == null) return;
        // 准备中或缓冲中报告 BUFFERING
        int state;
        // The order of checks sets the priority: preparing or buffering wins over playing, playing
        // over paused, and STOPPED applies only when no track is held. Right after load() this
        // gives BUFFERING.
        if (preparing || buffering) state = PlaybackState.STATE_BUFFERING;
        else if (isPlaying) state = PlaybackState.STATE_PLAYING;
        else if (hasTrack) state = PlaybackState.STATE_PAUSED;
        else state = PlaybackState.STATE_STOPPED;
        // The same action set is advertised in every state.
        PlaybackState.Builder pb = new PlaybackState.Builder()
                .setActions(
                    PlaybackState.ACTION_PLAY
                        | PlaybackState.ACTION_PAUSE
                        | PlaybackState.ACTION_STOP
                        | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackState.ACTION_SKIP_TO_NEXT
                        | PlaybackState.ACTION_SEEK_TO
                        | PlaybackState.ACTION_PLAY_PAUSE
                );
        MediaPlayer p = player;
        int posForState = 0;
        if (p != null) {
            try { posForState = p.getCurrentPosition(); }
            catch (IllegalStateException ignored) { }
        }
        // Speed is 1.0 only while isPlaying, so the session's position estimate stays fixed while
        // paused or buffering.
        s.setPlaybackState(pb.setState(state, posForState, isPlaying ? 1.0f : 0.0f).build());
        // Metadata is refreshed on each state update while a track is held, so duration changes
        // reach the session.
        if (hasTrack) updateMetadata();
    }
}
