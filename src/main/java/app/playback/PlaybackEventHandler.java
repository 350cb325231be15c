package app.playback;

import java.util.Map;

import channel.EventCallback;
import core.NoValue;
import function.ValueFunction;

/**
 * Mode 0 forwards an engine event map to the registered event sink; any
 * other mode refreshes the service notification on state, prepared and
 * error events.
 */
public final class PlaybackEventHandler implements ValueFunction {
    /**
     * Zero selects forwarding to the event sink; any other value selects notification refresh.
     */
    public final int mode;

    public PlaybackEventHandler(int mode) {
        this.mode = mode;
    }

    @Override
    public final Object invoke(Object o) {
        Map map = (Map) o;
        switch (mode) {
            case 0: {
                EventCallback sink = PlaybackNotifier.eventSink;
                if (sink != null) {
                    try {
                        sink.send(map);
                    } catch (Exception e) {
                        // A failed send drops the sink, so later events go nowhere until a new
                        // sink is set.
                        PlaybackNotifier.eventSink = null;
                    }
                }
                return NoValue.INSTANCE;
            }
            default: {
                Object event = map.get("event");
                // Other event types, such as position ticks, leave the notification unchanged.
                if ("state".equals(event) || "prepared".equals(event) || "error".equals(event)) {
                    PlaybackNotifier.refreshNotification();
                }
                return NoValue.INSTANCE;
            }
        }
    }
}
