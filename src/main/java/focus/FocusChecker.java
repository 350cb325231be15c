/*
 * A one-method interface that answers whether a given view has focus.
 */
package focus;

import android.view.View;

public interface FocusChecker {
  boolean isFocused(View view);
}
