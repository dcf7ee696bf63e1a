/*
 * Covers the options menu's items and the Prefs screen they open. Robolectric does not launch
 * started activities, so the tests take the recorded intent from shadowOf(a) and build the next
 * screen themselves. Links and store pages are checked through the intent's data string. Changes
 * made in Prefs reach the main screen only after a reset all.
 */
package org.dorletra.android.jamtimerfree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;

public class MenuTest extends AppDriver {
    /** Holds a button down for the given time, then lets it go. */
    private static void hold(Prefs p, int id, long millis) {
        // Both events share one down time, and holding is simulated by advancing the main looper
        // between them. Any steps the button repeats while held play out over that span.
        long now = SystemClock.uptimeMillis();
        p.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        pass(millis);
        p.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(now, now + millis, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void preferencesShowStepAndSaveTheValues() {
        Jamtimerfree a = start();
        menu(a, R.id.prefs_button);
        Intent intent = shadowOf(a).getNextStartedActivity();
        Prefs p = Robolectric.buildActivity(Prefs.class, intent).setup().get();
        // The defaults are a jam timer of 120 and a warning of 60, and options marked paid-only
        // are disabled.
        assertEquals("120", text(p, R.id.timer));
        assertEquals("60", text(p, R.id.warning));
        assertTrue(((RadioButton) p.findViewById(R.id.period_30)).isChecked());
        assertTrue(((RadioButton) p.findViewById(R.id.periodint_30)).isChecked());
        assertTrue(((RadioButton) p.findViewById(R.id.periods_2)).isChecked());
        assertTrue(((RadioButton) p.findViewById(R.id.periodalert_10)).isChecked());
        assertTrue(((CheckBox) p.findViewById(R.id.checktone)).isChecked());
        assertFalse(p.findViewById(R.id.checkback).isEnabled());
        assertFalse(p.findViewById(R.id.checknoairplane).isEnabled());
        assertFalse(p.findViewById(R.id.periodalert_5).isEnabled());
        assertFalse(p.findViewById(R.id.checknosleep).isEnabled());
        assertTrue(text(p, R.id.checknosleep).endsWith("(Paid version only.)"));

        // Holding plus for 1 s moves 120 to 121 and then raises the limit toast. Holding minus for
        // 7 s gives 121 - 70 = 51, one step per 100 ms, and pulls the warning down to match, since
        // it is kept no higher than the timer. The warning then can't rise, falls 10 in 1 s to 41,
        // and stops at 5 however long minus is held.
        hold(p, R.id.timerplus, 1_000);
        assertEquals("121", text(p, R.id.timer));
        assertEquals(str(R.string.limit_reached), toast());
        hold(p, R.id.timerminus, 7_000);
        assertEquals("51", text(p, R.id.timer));
        assertEquals("51", text(p, R.id.warning));
        hold(p, R.id.warningplus, 500);
        assertEquals("51", text(p, R.id.warning));
        hold(p, R.id.warningminus, 1_000);
        assertEquals("41", text(p, R.id.warning));
        hold(p, R.id.warningminus, 10_000);
        assertEquals("5", text(p, R.id.warning));
        click(p, R.id.period_15);

        p.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        // Back saves with a toast and closes the screen. After a reset all, the main screen shows
        // the 15 min period, the 51 s jam and the warning's 5 on timerb2.
        assertEquals(str(R.string.changes_saved), toast());
        assertTrue(p.isFinishing());
        click(a, R.id.resetall);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("15:00.0", text(a, R.id.timerj1));
        assertEquals("00:51.0", text(a, R.id.timerb1));
        assertEquals("00:05.0", text(a, R.id.timerb2));
    }

    @Test
    public void helpShowsHowToUseTheTimer() {
        Jamtimerfree a = start();
        menu(a, R.id.help_button);
        help h = Robolectric.buildActivity(help.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals(str(R.string.helptext), text(h, R.id.helptext));
    }

    @Test
    public void backgroundsAreStoredAndKeptAtTheNextStart() throws Exception {
        Jamtimerfree a = start();
        // The negative choice stores nothing, so a fresh start has no background either. Positive
        // gives metal_12, and neutral only raises the notonfree toast.
        View layout = a.findViewById(R.id.LinearLayout02);
        menu(a, R.id.toot_button);
        assertEquals(str(R.string.choose_background), shadowOf(dialog()).getTitle());
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("470h x 320w)"));
        press(AlertDialog.BUTTON_NEGATIVE);
        assertNull(layout.getBackground());
        assertNull(start().findViewById(R.id.LinearLayout02).getBackground());
        menu(a, R.id.toot_button);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(R.drawable.metal_12, shadowOf(layout.getBackground()).getCreatedFromResId());
        menu(a, R.id.toot_button);
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(str(R.string.notonfree), toast());

        // A stored ONE_BG_PATH to a readable image becomes a BitmapDrawable. Since start never
        // clears stored keys, the later starts still carry that path. With the file deleted, the
        // app toasts image_not_found and shows metal_12. Pointed at the folder, it makes a
        // BitmapDrawable with no bitmap.
        File image = File.createTempFile("background", ".png");
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(image));
        Drawable custom = start("ONE_BG_PATH", image.getPath()).findViewById(R.id.LinearLayout02).getBackground();
        assertTrue(custom instanceof BitmapDrawable);
        image.delete();
        a = start();
        assertEquals(str(R.string.image_not_found), toast());
        assertEquals(R.drawable.metal_12, shadowOf(a.findViewById(R.id.LinearLayout02).getBackground()).getCreatedFromResId());
        custom = start("ONE_BG_PATH", image.getParent()).findViewById(R.id.LinearLayout02).getBackground();
        assertNull(((BitmapDrawable) custom).getBitmap());
    }

    @Test
    public void upgradeShowsWhatIsNewAndOpensTheStore() {
        Jamtimerfree a = start();
        // The positive button opens GooglePlayURL under the default versionName and
        // AmazonAppStoreURL once it is 1.4. Negative closes the dialog and starts nothing.
        menu(a, R.id.upgrade_button);
        assertEquals(str(R.string.whatsNewTitle), shadowOf(dialog()).getTitle());
        WebView web = (WebView) shadowOf(dialog()).getView();
        assertEquals(str(R.string.whatsNewText), shadowOf(web).getLastLoadData().data);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(str(R.string.GooglePlayURL), shadowOf(a).getNextStartedActivity().getDataString());
        menu(a, R.id.upgrade_button);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dialog().isShowing());
        assertNull(shadowOf(a).getNextStartedActivity());
        shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).versionName = "1.4";
        menu(a, R.id.upgrade_button);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(str(R.string.AmazonAppStoreURL), shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void facebookPrefersTheAppOverTheBrowser() {
        Jamtimerfree a = start();
        menu(a, R.id.fb_button);
        assertEquals(str(R.string.FBNoAppURL), shadowOf(a).getNextStartedActivity().getDataString());
        // While nothing handles the app link, the browser URL is opened. Once the package manager
        // resolves FBAppURL to an activity, the app link is used instead. The package and class
        // names only give the resolver an activity.
        Intent app = new Intent(Intent.ACTION_VIEW, Uri.parse(str(R.string.FBAppURL)));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "facebook.app";
        info.activityInfo.name = "Page";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(app, info);
        menu(a, R.id.fb_button);
        assertEquals(str(R.string.FBAppURL), shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void quitResetsAndLeaves() {
        // Quit finishes the screen and resets the running jam clock to 02:00.0.
        Jamtimerfree a = start();
        click(a, R.id.controlb1);
        menu(a, R.id.quit);
        assertTrue(a.isFinishing());
        assertEquals("02:00.0", text(a, R.id.timerb1));
    }
}
