/*
 * Drives the main timer screen through AppDriver and checks what a user would see: clock texts
 * read with secs to within half a second, labels, enabled buttons, dialogs and toasts. Each test
 * seeds only the stored values it needs, so the defaults are 30:00 periods, 2:00 jams, a 1:00
 * timeout clock and two periods. Lengths stored under "jam", "periodlen" and "timeout" are in
 * seconds, as the asserted clock texts show. Each clock check is a seeded length minus the time
 * passed, as traced at each test.
 */
package org.dorletra.android.jamtimerfree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToneGenerator;

public class JamtimerfreeTest extends AppDriver {
    @Test
    public void startShowsTheStoredLengths() {
        Jamtimerfree a = start();
        assertEquals("Period 1 of 2", text(a, R.id.labelperiod));
        assertEquals("30:00.0", text(a, R.id.timerj1));
        assertEquals("02:00.0", text(a, R.id.timerb1));
        assertEquals("01:00.0", text(a, R.id.timerb2));
        // A stored "jam" of 90 s shows as 01:30.0 on the jam clock.
        assertEquals("01:30.0", text(start("jam", "90"), R.id.timerb1));
    }

    @Test
    public void startJamRunsTheJamAndPeriodClocksButNotInThePeriodsLast30Seconds() {
        // With a 45 s period, 10 s of play leave 120 - 10 = 110 on the jam clock and 45 - 10 = 35
        // on the period clock. Five more seconds leave exactly 30 s, so after the jam ends the
        // next start is refused with the wftda234 toast and no second jam is counted.
        Jamtimerfree a = start("periodlen", "45");
        click(a, R.id.controlb1);
        assertEquals(str(R.string.pausejam), text(a, R.id.controlb1));
        assertEquals("Jam #1", text(a, R.id.labelb1));
        assertTrue(a.findViewById(R.id.controlb2).isEnabled());
        pass(10_000);
        assertEquals(110, secs(a, R.id.timerb1), 0.5);
        assertEquals(35, secs(a, R.id.timerj1), 0.5);
        pass(5_000);
        click(a, R.id.controlb1);
        click(a, R.id.controlb1);
        assertEquals(str(R.string.wftda234), toast());
        assertEquals(str(R.string.startjam), text(a, R.id.controlb1));
        assertEquals("Jam #1", text(a, R.id.labelb1));
    }

    @Test
    public void endJamRunsTheLineupClockThenTheNextJam() {
        // Ending a jam resets its clock to 02:00.0 and starts a 30 s lineup countdown on timertr.
        // After 10 s it reads 20, and after 31 s the next jam has started by itself and the
        // countdown is blank.
        Jamtimerfree a = start();
        click(a, R.id.controlb1);
        pass(5_000);
        click(a, R.id.controlb1);
        assertEquals("02:00.0", text(a, R.id.timerb1));
        assertEquals(str(R.string.startjam), text(a, R.id.controlb1));
        assertEquals(str(R.string.timetonextjam), text(a, R.id.notify));
        pass(10_000);
        assertEquals(20, secs(a, R.id.timertr), 0.5);
        pass(21_000);
        assertEquals("Jam #2", text(a, R.id.labelb1));
        assertEquals(str(R.string.pausejam), text(a, R.id.controlb1));
        assertEquals("", text(a, R.id.timertr));
    }

    @Test
    public void teamTimeoutPausesThePeriodUntilTheNextJam() {
        // The two clicks start and end a jam, so the timeout is called during the lineup. The
        // period clock's reading is kept to show that it stands still.
        Jamtimerfree a = start();
        click(a, R.id.controlb1);
        click(a, R.id.controlb1);
        pass(5_000);
        double period = secs(a, R.id.timerj1);
        click(a, R.id.controlb2);
        assertEquals(str(R.string.timeoutheader), shadowOf(dialog()).getTitle());
        assertEquals("Home    ", dialog().getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        assertEquals("Away    ", dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // The neutral button is Home and counts for team A. The timeout clears the lineup
        // countdown and pauses the period, so 10 s later the timeout clock reads 60 - 10 = 50
        // while the period clock is unchanged.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("1", text(a, R.id.txtTeamACount));
        assertEquals("", text(a, R.id.timertr));
        assertEquals(str(R.string.resume), text(a, R.id.controlj1));
        pass(10_000);
        assertEquals(50, secs(a, R.id.timerb2), 0.5);
        assertEquals(period, secs(a, R.id.timerj1), 0.1);
        // Ending the timeout resets its clock and starts a fresh 30 s lineup, which reads 29 after
        // 1 s. The next jam restarts the period.
        click(a, R.id.controlb2);
        assertEquals("01:00.0", text(a, R.id.timerb2));
        assertEquals(str(R.string.timetonextjam), text(a, R.id.notify));
        pass(1_000);
        assertEquals(29, secs(a, R.id.timertr), 0.5);
        click(a, R.id.controlb1);
        assertEquals(str(R.string.pause), text(a, R.id.controlj1));
    }

    @Test
    public void timeoutNeedsTheRunningPeriodAndCountsAtMostThreePerTeam() {
        // With the period paused by pause all, the timeout press only raises a toast, and
        // controlb2 keeps its start text.
        Jamtimerfree a = start();
        click(a, R.id.controlb1);
        click(a, R.id.pauseall);
        click(a, R.id.controlb2);
        assertEquals(str(R.string.periodtimernotrunning), toast());
        assertEquals(str(R.string.start), text(a, R.id.controlb2));
        click(a, R.id.resumeall);
        // Each round ends the jam left running, calls an Away timeout (the negative button) in the
        // lineup, ends it and starts a jam again. Four calls leave team B at 3.
        for (int i = 0; i < 4; i++) {
            click(a, R.id.controlb1);
            click(a, R.id.controlb2);
            press(AlertDialog.BUTTON_NEGATIVE);
            click(a, R.id.controlb2);
            click(a, R.id.controlb1);
        }
        assertEquals("3", text(a, R.id.txtTeamBCount));
    }

    @Test
    public void officialTimeoutRunsAnHourAndHoldsTheJam() {
        // A timeout called during a jam stops the jam at once, resetting its clock to 02:00.0, and
        // its dialog hides the Away button.
        Jamtimerfree a = start();
        click(a, R.id.controlb1);
        click(a, R.id.controlb2);
        assertEquals("02:00.0", text(a, R.id.timerb1));
        assertTrue(shadowOf(dialog()).getMessage().toString().endsWith(str(R.string.toduringjam)));
        assertEquals(View.GONE, dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        // The positive choice starts an official timeout, during which jams can't be started.
        // After 120 s its clock reads 3600 - 120 = 3480 (58:00.0), so it runs an hour. Ending it
        // re-enables the jam button and resets the clock to 01:00.0.
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(a.findViewById(R.id.controlb1).isEnabled());
        pass(120_000);
        assertEquals(3480, secs(a, R.id.timerb2), 0.5);
        click(a, R.id.controlb2);
        assertTrue(a.findViewById(R.id.controlb1).isEnabled());
        assertEquals("01:00.0", text(a, R.id.timerb2));
    }

    @Test
    public void periodEndRunsTheIntervalThenTheBoutEnds() {
        // Period and interval are 60 s each. At 61 s the period is over, but the label still reads
        // period 1 while the interval runs. 60 s later period 2 opens with the next-jam countdown
        // under way, and after 60 more seconds jam 2 has started with the period clock running.
        Jamtimerfree a = start("periodlen", "60", "interval", "60");
        click(a, R.id.controlb1);
        pass(61_000);
        assertEquals("Period 1 of 2", text(a, R.id.labelperiod));
        pass(60_000);
        assertEquals("Period 2 of 2", text(a, R.id.labelperiod));
        assertEquals(str(R.string.timetonextjam), text(a, R.id.notify));
        assertEquals(59, secs(a, R.id.timertr), 0.5);
        pass(60_000);
        assertEquals("Jam #2", text(a, R.id.labelb1));
        assertEquals(str(R.string.pause), text(a, R.id.controlj1));
        // Jam 2 is ended after 35 s and 26 s more pass. Those 61 s exceed the 60 s period, so the
        // last period ends and the bout-end dialog opens. Its negative button starts an overtime
        // jam countdown at 60 s.
        pass(35_000);
        click(a, R.id.controlb1);
        pass(26_000);
        assertEquals(str(R.string.boutends), text(a, R.id.labelperiod));
        assertEquals(str(R.string.boutendtitle), shadowOf(dialog()).getTitle());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(str(R.string.overtimejam), text(a, R.id.labelperiod));
        assertEquals(60, secs(a, R.id.timertr), 0.5);
    }

    @Test
    public void boutEndOffersResetAll() {
        // Each pass of the loop plays a 35 s jam and a 26 s lineup, which outlast the 60 s period.
        // After period 1, the 60 s interval runs out before the jam button is pressed. The
        // bout-end dialog's positive button leads on to the reset-all confirmation.
        Jamtimerfree a = start("periodlen", "60", "interval", "60", "period", "2");
        for (int period = 1; period <= 2; period++) {
            click(a, R.id.controlb1);
            pass(35_000);
            click(a, R.id.controlb1);
            pass(26_000);
            if (period == 1) {
                assertEquals("Period 2 of 2", text(a, R.id.labelperiod));
                pass(60_000);
                click(a, R.id.controlb1);
            }
        }
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(str(R.string.sure_reset_all), shadowOf(dialog()).getMessage().toString());
    }

    /** Long-presses the period clock and picks the adjustment with the given label. */
    private static void adjust(Jamtimerfree a, int label) {
        // Items are matched by their text, so the label must equal the string resource exactly. If
        // none matches, nothing is clicked and the checks that follow fail.
        a.findViewById(R.id.timerj1).performLongClick();
        idle();
        ListView list = dialog().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(str(label))) {
                list.performItemClick(null, i, i);
            }
        }
        idle();
    }

    @Test
    public void adjustMovesThePeriodClockOnceAJamHasStarted() {
        // Before any jam, the long-press only gives the cannotadjust toast. 10 s into a 60 s
        // period the clock reads 50. +5 gives 55 and a +5 tally, -2 makes the tally +3, and 10 s
        // more give 53 - 10 = 43.
        Jamtimerfree a = start("periodlen", "60");
        a.findViewById(R.id.timerj1).performLongClick();
        assertEquals(str(R.string.cannotadjust), toast());
        click(a, R.id.controlb1);
        pass(10_000);
        adjust(a, R.string.plus_5sec);
        assertEquals(55, secs(a, R.id.timerj1), 0.5);
        assertEquals("+5", text(a, R.id.txtAdjust));
        adjust(a, R.string.minus_2sec);
        assertEquals("+3", text(a, R.id.txtAdjust));
        pass(10_000);
        assertEquals(43, secs(a, R.id.timerj1), 0.5);
        click(a, R.id.pauseall);
        // While paused, -30 takes 43 to 13 and the tally to +3 - 30 = -27. A second -30 would go
        // below zero, so it is refused with the no_time toast and the clock stays at 13.
        adjust(a, R.string.minus_30sec);
        assertEquals(13, secs(a, R.id.timerj1), 0.5);
        assertEquals("-27", text(a, R.id.txtAdjust));
        adjust(a, R.string.minus_30sec);
        assertEquals(str(R.string.no_time), toast());
        assertEquals(13, secs(a, R.id.timerj1), 0.5);
        a.findViewById(R.id.txtAdjust).performLongClick();
        assertEquals(str(R.string.txtAdjustHint), toast());
        // After resuming and ending the jam, 14 s outlast the 13 s left, so period 2 begins and
        // the tally is hidden.
        click(a, R.id.resumeall);
        click(a, R.id.controlb1);
        pass(14_000);
        assertEquals("Period 2 of 2", text(a, R.id.labelperiod));
        assertEquals(View.GONE, a.findViewById(R.id.txtAdjust).getVisibility());
    }

    @Test
    public void resetAllAsksThenRestoresTheStoredLengths() {
        // An official timeout is left running (controlb2 shows pause), so the test can see that
        // declining the reset keeps it.
        Jamtimerfree a = start();
        click(a, R.id.controlb1);
        click(a, R.id.controlb2);
        press(AlertDialog.BUTTON_POSITIVE);
        pass(5_000);
        click(a, R.id.resetall);
        assertEquals(str(R.string.sure_reset_all), shadowOf(dialog()).getMessage().toString());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Jam #1", text(a, R.id.labelb1));
        assertEquals(str(R.string.pause), text(a, R.id.controlb2));
        // Stored values changed after start take effect only on reset, where jam 90 and timeout 30
        // give 01:30.0 and 00:30.0. After the reset no clock runs, so the jam clock still reads
        // 01:30.0 5 s later.
        a.getSharedPreferences("myPrefs", 0).edit().putString("jam", "90").putString("timeout", "30").commit();
        click(a, R.id.resetall);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Period 1 of 2", text(a, R.id.labelperiod));
        assertEquals("30:00.0", text(a, R.id.timerj1));
        assertEquals("01:30.0", text(a, R.id.timerb1));
        assertEquals("00:30.0", text(a, R.id.timerb2));
        assertEquals(str(R.string.labelb1), text(a, R.id.labelb1));
        assertEquals("", text(a, R.id.notify));
        assertEquals("", text(a, R.id.timertr));
        assertTrue(a.findViewById(R.id.controlb1).isEnabled());
        pass(5_000);
        assertEquals("01:30.0", text(a, R.id.timerb1));
    }

    @Test
    public void backResetsAndLeavesAskingFirstWhenStored() {
        // Without a stored "back" value, back finishes at once and resets the running jam clock to
        // 02:00.0. With "yes" it asks first, and only the positive button finishes.
        Jamtimerfree a = start();
        click(a, R.id.controlb1);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
        assertEquals("02:00.0", text(a, R.id.timerb1));
        a = start("back", "yes");
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(a.isFinishing());
        assertEquals(str(R.string.leaving_screen_kill_active) + str(R.string.are_you_sure),
                shadowOf(dialog()).getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void alertTurnsTheClockRedWithToneAndVibrationAsStored() {
        // With a 15 s jam, the clock has no background 3 s in. By 4 s it turns translucent red and
        // the phone vibrates, and a tone has played by 5 s.
        Jamtimerfree a = start("jam", "15", "vibrate", "yes");
        click(a, R.id.controlb1);
        pass(3_000);
        assertNull(a.findViewById(R.id.timerb1).getBackground());
        pass(1_000);
        assertEquals(0x88FF0000, ((ColorDrawable) a.findViewById(R.id.timerb1).getBackground()).getColor());
        Vibrator vibrator = a.getSystemService(Vibrator.class);
        assertTrue(shadowOf(vibrator).isVibrating());
        pass(1_000);
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        a.getSharedPreferences("myPrefs", 0).edit().putString("tone", "no").commit();
        click(a, R.id.resetall);
        press(AlertDialog.BUTTON_POSITIVE);
        // The played-tone list is static and survives across jams, so it is cleared here. With
        // "tone" stored as no, 6 s of a new jam play no tone.
        ShadowToneGenerator.reset();
        click(a, R.id.controlb1);
        pass(6_000);
        assertEquals(0, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void storedNoSleepAndAirplaneShowTheirIconsAndAirplaneModeEndsOnLeaving() {
        // The keep-screen-on flag and the nosleep2 icon follow the stored "nosleep" value, which
        // is read again on reset. With "airplane" stored, the app turns airplane mode on and turns
        // it back off on leaving.
        Jamtimerfree a = start("nosleep", "yes", "airplane", "yes");
        assertTrue(shadowOf(a.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        ImageView nosleep = a.findViewById(R.id.nosleep);
        assertEquals(View.VISIBLE, nosleep.getVisibility());
        assertEquals(R.drawable.nosleep2, shadowOf(nosleep.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, a.findViewById(R.id.airplane).getVisibility());
        assertEquals(1, Settings.System.getInt(a.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0));
        a.getSharedPreferences("myPrefs", 0).edit().putString("nosleep", "no").commit();
        click(a, R.id.resetall);
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(shadowOf(a.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        assertEquals(View.GONE, nosleep.getVisibility());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(0, Settings.System.getInt(a.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0));
        // Because start adds keys but never clears them, "airplane" is still stored here. With the
        // mode already on when the screen opens, leaving keeps it on.
        Settings.System.putInt(a.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
        a = start();
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, Settings.System.getInt(a.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0));
    }

    @Test
    public void pauseAllAndResumeAllFollowTheClocks() {
        // Pause all is enabled only while the clocks run and resume all only while they are
        // paused. After a reset, neither is enabled.
        Jamtimerfree a = start();
        click(a, R.id.controlb1);
        assertTrue(a.findViewById(R.id.pauseall).isEnabled());
        assertFalse(a.findViewById(R.id.resumeall).isEnabled());
        click(a, R.id.pauseall);
        assertEquals(str(R.string.resume), text(a, R.id.controlj1));
        assertFalse(a.findViewById(R.id.pauseall).isEnabled());
        click(a, R.id.resumeall);
        assertEquals(str(R.string.pause), text(a, R.id.controlj1));
        click(a, R.id.resetall);
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(a.findViewById(R.id.pauseall).isEnabled());
        assertFalse(a.findViewById(R.id.resumeall).isEnabled());
    }
}
