/*
 * Runs app entry points under Robolectric that the app itself never calls, each from one short
 * test. AttachStateListener is checked in its two forms: one records a window token in a
 * SidecarCompat, and one installs a draw callback. The remaining checks cover WindowInsetsProvider
 * and the NotificationHelper wrappers for channels, builders, foreground start, seeking and
 * autofill. Each test gets its own resumed activity from the field initializer.
 */
package app.lantalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import app.playback.NotificationHelper;
import app.windowinsets.WindowInsetsProvider;
import com.dornevan.tv.android5.playback.TvPlaybackService;
import widget.AutofillView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The public calls that nothing in the app makes, each from one short caller. */
@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {
  /**
   * JUnit makes a new test instance per method, so every test gets a fresh activity that
   * Robolectric has taken through create, start and resume.
   */
  final Activity activity = Robolectric.setupActivity(Activity.class);

  @Test
  public void firstAttachRegistersTheWindowTokenOnce() {
    SidecarCompat sidecar = new SidecarCompat();
    View view = new View(activity);
    view.addOnAttachStateChangeListener(new AttachStateListener(sidecar, activity));
    // Setting the content view attaches the view to the window, which fires the listener; the
    // token it records must map back to this activity.
    activity.setContentView(view);
    assertSame(activity, sidecar.activities.get(activity.getWindow().getAttributes().token));
    // After the map is cleared, detaching the view and attaching it again must record nothing, so
    // only the first attach registers.
    sidecar.activities.clear();
    activity.setContentView(new View(activity));
    activity.setContentView(view);
    assertTrue(sidecar.activities.isEmpty());

    Activity noToken = Robolectric.setupActivity(Activity.class);
    // With the window token nulled before attach, the listener must store nothing, so a null key
    // never enters the map.
    noToken.getWindow().getAttributes().token = null;
    View other = new View(noToken);
    other.addOnAttachStateChangeListener(new AttachStateListener(sidecar, noToken));
    noToken.setContentView(other);
    assertTrue(sidecar.activities.isEmpty());
  }

  @Test
  public void firstAttachInstallsAOneTimeDrawListener() {
    int[] draws = {0};
    FrameLayout frame = new FrameLayout(activity);
    frame.addOnAttachStateChangeListener(new AttachStateListener(frame, () -> draws[0]++));
    activity.setContentView(frame);
    // Two draw passes, with the main looper run between them, must run the callback exactly once.
    frame.getViewTreeObserver().dispatchOnDraw();
    shadowOf(Looper.getMainLooper()).idle();
    frame.getViewTreeObserver().dispatchOnDraw();
    assertEquals(1, draws[0]);
  }

  @Test
  public void currentInsetsWrapsTheWindowInsets() {
    // For a resumed activity, the wrapper must carry real insets, not null.
    assertNotNull(WindowInsetsProvider.INSTANCE.currentInsets(activity).insets);
  }

  @Test
  public void notificationHelperWrapsTheNewerPlatformCalls() throws Exception {
    NotificationManager manager = activity.getSystemService(NotificationManager.class);
    // The channel must exist in the manager before getChannel can read it back, and its importance
    // is expected to be low.
    manager.createNotificationChannel(NotificationHelper.newChannel());
    assertEquals(NotificationManager.IMPORTANCE_LOW, NotificationHelper.getChannel(manager).getImportance());
    TvPlaybackService service = Robolectric.setupService(TvPlaybackService.class);
    // The builder must already carry the playback channel id, so the built notification can be
    // posted on that channel.
    assertEquals("dornevan_tv5_playback", NotificationHelper.newBuilder(service).build().getChannelId());
    // Robolectric records started services instead of running them, so the check reads the next
    // recorded start and expects TvPlaybackService.
    NotificationHelper.startForeground(activity, new Intent(activity, TvPlaybackService.class));
    assertEquals(TvPlaybackService.class.getName(),
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    // Gives the shadow player media info for this URI, a 5000 ms track, so that setDataSource and
    // prepare succeed.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://media.test/a.mp3"), new ShadowMediaPlayer.MediaInfo(5000, 0));
    MediaPlayer player = new MediaPlayer();
    player.setDataSource("http://media.test/a.mp3");
    player.prepare();
    // After the looper runs, the seek must land exactly on 1234 ms.
    NotificationHelper.seekClosest(player, 1234);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1234, player.getCurrentPosition());
    AutofillView view = new AutofillView(activity);
    // enableAutofill must mark the view as important for autofill.
    NotificationHelper.enableAutofill(view);
    assertEquals(View.IMPORTANT_FOR_AUTOFILL_YES, view.getImportantForAutofill());
  }
}
