/*
 * Both modes build the same message: a LinkedHashMap copy of PlaybackEngine.getSnapshot() with the
 * single "event" entry put in afterwards. When eventSink is null, nothing is built beyond the
 * event map and the snapshot is not read. An exception from reading the snapshot or from sending
 * clears the sink. Other modes send nothing and return a DefaultInstance.
 */
package app.playback;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;

import channel.EventCallback;
import collection.MapBuilders;
import core.KeyValue;
import core.NoValue;
import function.ThunkFunction;
import support.DefaultInstance;

/**
 * Mode 0 sends a "skipNext" event and mode 1 a "skipPrevious" event, each
 * merged over the current engine snapshot.
 */
public final class SkipCommand implements ThunkFunction {
  public final int mode;

  public SkipCommand(int mode) {
    this.mode = mode;
  }

  @Override
  public final Object invoke() {
    switch (mode) {
      case 0: {
        Map event = MapBuilders.mapOfPair(new KeyValue("event", "skipNext"));
        EventCallback sink = PlaybackNotifier.eventSink;
        if (sink != null) {
          try {
            Map snapshot = PlaybackEngine.getSnapshot();
            AbstractMap merged = new LinkedHashMap<>(snapshot);
            // putAll after the copy makes the "event" entry replace any event value from the
            // snapshot, while the snapshot keys keep their order.
            merged.putAll(event);
            sink.send(merged);
          } catch (Exception e) {
            // Clearing the sink drops every later event until a new sink is registered.
            PlaybackNotifier.eventSink = null;
          }
        }
        return NoValue.INSTANCE;
      }
      case 1: {
        Map event = MapBuilders.mapOfPair(new KeyValue("event", "skipPrevious"));
        EventCallback sink = PlaybackNotifier.eventSink;
        if (sink != null) {
          try {
            Map snapshot = PlaybackEngine.getSnapshot();
            AbstractMap merged = new LinkedHashMap<>(snapshot);
            merged.putAll(event);
            sink.send(merged);
          } catch (Exception e) {
            PlaybackNotifier.eventSink = null;
          }
        }
        return NoValue.INSTANCE;
      }
      default:
        // Mode values other than 0 and 1 return new DefaultInstance(1) instead of
        // NoValue.INSTANCE.
        return new DefaultInstance(1);
    }
  }
}
