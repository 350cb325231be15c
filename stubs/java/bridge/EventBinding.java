package bridge;

import channel.EventCallback;

/** Stand-in for Flutter's EventChannel: a named event stream on a messenger. */
public final class EventBinding {
  /** Told when the Dart UI starts and stops listening. */
  public interface StreamHandler {
    void onListen(Object arguments, EventCallback events);

    void onCancel(Object arguments);
  }

  public final Messenger messenger;
  public final String name;

  public EventBinding(Messenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setStreamHandler(StreamHandler handler) {
    // A null handler is stored here, whereas Flutter unregisters the channel.
    messenger.streamHandlers.put(name, handler);
  }
}
