/*
 * Spinner that remembers whether its popup was opened by a click. performClick sets the flag, and
 * regaining window focus or calling dismiss clears it. While the flag is set,
 * getSelectedItemPosition passes the position through the adapter's rowIndex.
 */
package widgets;

import android.content.Context;
import android.widget.Spinner;

public final class ClickTrackingSpinner extends Spinner {

    private boolean opened = false;

    public ClickTrackingSpinner(Context context) {
        super(context);
    }

    /**
     * Clears the opened state and runs the detach handling of the spinner.
     */
    public final void dismiss() {
        opened = false;
        super.onDetachedFromWindow();
    }

    public final boolean isOpened() {
        return opened;
    }

    @Override
    public final int getSelectedItemPosition() {
        int position = super.getSelectedItemPosition();
        if (opened) {
            // While opened, the adapter must be an ElementGridAdapter, or this cast throws.
            ElementGridAdapter adapter = (ElementGridAdapter) getAdapter();
            position = adapter.rowIndex(position);
        }
        return position;
    }

    @Override
    public final void onWindowFocusChanged(boolean hasWindowFocus) {
        if (opened && hasWindowFocus) {
            opened = false;
        }
    }

    @Override
    public final boolean performClick() {
        opened = true;
        return super.performClick();
    }
}
