package host;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import bridge.Messenger;

/**
 * Stand-in for Flutter's activity: on create it hands its messenger to the registration hook (the
 * configure-engine step), and keeps a plain platform-view registry.
 */
public class HostActivity extends Activity {
  /** Stand-in for Flutter's PlatformViewFactory. */
  public interface ViewFactory {
    /**
     * Flutter's create also takes a view id and returns a PlatformView.
     */
    View create(Context context, Object arguments);
  }

  public final Messenger messenger = new Messenger();
  public final Map<String, ViewFactory> viewFactories = new HashMap<>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    configureChannels(messenger);
  }

  /** Where the app registers its channels and view factories. */
  protected void configureChannels(Messenger messenger) {}

  /** Makes a view of the registered type and adds it to the content, as the Dart UI does. */
  public View showView(String viewType, Object arguments) {
    // An unregistered type throws NullPointerException here, whereas Flutter throws
    // IllegalStateException.
    View view = viewFactories.get(viewType).create(this, arguments);
    addContentView(view, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    return view;
  }
}
