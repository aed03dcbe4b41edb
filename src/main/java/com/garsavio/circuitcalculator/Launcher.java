/*
 * Opens SchematicActivity in a new task with any activities above it cleared, then finishes itself
 * so this entry activity does not stay in the back stack.
 */
package com.garsavio.circuitcalculator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Starting point for the application
 */

public final class Launcher extends Activity {

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, SchematicActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

}
