package channel;

/** Stand-in for Flutter's EventSink: sends one event to the Dart UI. */
public interface EventCallback {
  /**
   * Flutter's EventSink also has error and endOfStream.
   */
  void send(Object event);
}
