/*
 * Gives the tests a user's hands on the app under Robolectric. start seeds the "myPrefs" store and
 * builds the main activity, and the other helpers read text, click, open menu items, press dialog
 * buttons and read toasts. Every action ends by running the main looper, so work that listeners
 * post lands before the next assertion. Time moves only through pass, which advances the main
 * looper's clock. The abstract class carries the runner, since @RunWith is inherited by the test
 * classes.
 */
package org.dorletra.android.jamtimerfree;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Drives the app as a user does: clicks, dialog buttons, menu items and time passing. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppDriver {
    /** Stores the given preference pairs, then starts the main screen. */
    static Jamtimerfree start(String... prefs) {
        // Pairs are key then value, and an odd count throws on the missing value. commit writes
        // synchronously, so the values are in place before the activity is built. Keys are only
        // added, never cleared, so values stored by an earlier start in the same test stay in
        // force.
        SharedPreferences.Editor editor = RuntimeEnvironment.getApplication()
                .getSharedPreferences("myPrefs", Context.MODE_PRIVATE).edit();
        for (int i = 0; i < prefs.length; i += 2) {
            editor.putString(prefs[i], prefs[i + 1]);
        }
        editor.commit();
        return Robolectric.buildActivity(Jamtimerfree.class).setup().get();
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Reads a running clock's "mm:ss.t" text as seconds. */
    static double secs(Activity activity, int id) {
        // "58:00.0" gives 58 * 60 + 0.0 = 3480, so minutes above 59 still parse.
        String[] clock = text(activity, id).split(":");
        return Integer.parseInt(clock[0]) * 60 + Double.parseDouble(clock[1]);
    }

    /** Clicks a view that the user can reach, and lets the main thread run. */
    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // performClick fires even on a disabled view, so this check stops a test from doing what a
        // user could not.
        assertTrue("enabled", view.isEnabled());
        view.performClick();
        idle();
    }

    static void menu(Activity activity, int id) {
        // Returns false when no menu item handles the id, which fails the test.
        assertTrue(activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pass(long millis) {
        // Advances the paused main looper's clock and runs each delayed task that falls due in
        // that span, in order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
