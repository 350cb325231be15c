package bridge;

import java.util.Map;

/** Stand-in for Flutter's MethodCall: a method name and its arguments. */
public final class ChannelCall {
  public final String method;
  public final Object arguments;

  public ChannelCall(String method, Object arguments) {
    this.method = method;
    this.arguments = arguments;
  }

  /** The argument under key, from the call's argument map; null without arguments. */
  public Object argument(String key) {
    // Unlike Flutter, JSONObject arguments are not read here.
    return arguments == null ? null : ((Map<?, ?>) arguments).get(key);
  }
}
