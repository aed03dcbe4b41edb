package com.garsavio.views;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.widget.Toast;

import com.garsavio.circuitcalculator.R;

/**
 * Helpers that fit the file chooser into the app.
 */
final class ChooserUtils {
    private ChooserUtils() {
    }

    /**
     * Paints the window with the background colour of the theme set before onCreate, so the
     * chooser matches the app's other screens.
     */
    static void applyTheme(Activity activity) {
        TypedArray values = activity.obtainStyledAttributes(new int[] {android.R.attr.colorBackground});
        activity.getWindow().getDecorView().setBackgroundColor(values.getColor(0, 0));
        values.recycle();
    }

    /**
     * With storage access granted the chooser starts over so it lists the files it could not read;
     * without it, the user is told why the list stays empty.
     */
    static void handlePermissionResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(activity, R.string.FC_AccessDenied, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        if (grantResults.length > 0) {
            activity.recreate();
        }
    }
}
