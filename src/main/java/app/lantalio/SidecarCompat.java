/*
 * Maps each window token to its activity. A WeakHashMap holds the tokens, so an entry can vanish
 * once nothing else holds its token.
 */
package app.lantalio;

import android.app.Activity;
import android.os.IBinder;

import java.util.Map;
import java.util.WeakHashMap;

/** Records which activity each window token belongs to. */
public final class SidecarCompat {
  public final Map<IBinder, Activity> activities = new WeakHashMap<>();

  public void register(IBinder windowToken, Activity activity) {
    activities.put(windowToken, activity);
  }
}
