package bridge;

import java.util.HashMap;
import java.util.Map;

import channel.CallHandler;

/**
 * Stand-in for Flutter's binary messenger: keeps the handlers that channels register by name, so
 * that the host (the console host here, the Flutter engine on a device) can deliver the Dart UI's
 * calls and listens to them.
 */
public final class Messenger {
  public final Map<String, CallHandler> callHandlers = new HashMap<>();
  public final Map<String, EventBinding.StreamHandler> streamHandlers = new HashMap<>();
}
