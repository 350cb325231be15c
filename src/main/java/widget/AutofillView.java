/*
 * A plain View subclass with only the context constructor; PublicCallsTest passes it to
 * NotificationHelper.enableAutofill.
 */
package widget;

import android.content.Context;
import android.view.View;

/** A view that takes part in autofill. */
public class AutofillView extends View {
  public AutofillView(Context context) {
    super(context);
  }
}
