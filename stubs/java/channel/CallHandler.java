package channel;

import bridge.ChannelCall;
import reply.MethodResult;

/** Stand-in for Flutter's MethodCallHandler. */
public interface CallHandler {
  void onCall(ChannelCall call, MethodResult result);
}
