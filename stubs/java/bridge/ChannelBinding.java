package bridge;

import channel.CallHandler;

/** Stand-in for Flutter's MethodChannel: a named method channel on a messenger. */
public final class ChannelBinding {
  public final Messenger messenger;
  public final String name;

  public ChannelBinding(Messenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  /**
   * A null handler is stored here, whereas Flutter unregisters the channel.
   */
  public void setCallHandler(CallHandler handler) {
    messenger.callHandlers.put(name, handler);
  }
}
