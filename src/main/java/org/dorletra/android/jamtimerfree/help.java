/*
 * Shows the fixed help layout as its own screen; it keeps no state and reads no input.
 */
package org.dorletra.android.jamtimerfree;

import android.app.Activity;
import android.os.Bundle;

/**
 * Help screen: shows how to use the timer.
 */
public class help extends Activity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
    }
}
