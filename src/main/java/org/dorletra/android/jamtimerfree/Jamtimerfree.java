/*
 * Runs a bout timer screen built on four CountDownTimer clocks: a period clock (J1), a jam clock
 * (B1), a timeout clock (B2) and a transition clock (TR) that counts the gap before the next jam
 * or an interval between periods. Each clock has an integer state field that its handler switches
 * on, and many steps chain by calling performClick on another clock's button or by setting statetr
 * and calling runcontroltr. CountDownTimer cannot pause, so a pause cancels the counter and builds
 * a new MyCount from the remaining time measured with the wall clock. getprefs supplies the
 * lengths, alert point and device options, and DoTimerReset re-reads them when everything is
 * reset. When a period runs out, updatePeriodCounter advances the label and, after the last
 * period, offers a reset or an overtime jam.
 */
package org.dorletra.android.jamtimerfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

/**
 * All timer state lives in the fields below and is shared by the click handlers, the MyCount
 * callbacks and the dialog listeners, so a change to one state field can change what another
 * handler's next click does.
 */
public class Jamtimerfree extends Activity {
    /**
     * Each display is handed to its MyCount, which rewrites it on every tick and sets it to the
     * done text when the counter ends.
     */
    TextView timeDisplayj1;
    TextView timeDisplayb1;
    TextView timeDisplayb2;
    TextView timeDisplaytr;

    /**
     * Show the per-team timeout tallies timeouta and timeoutb; DoTimerReset blanks them.
     */
    TextView Acount;
    TextView Bcount;
    /**
     * Shows the next-jam message while the transition clock counts and is cleared whenever that
     * clock is stopped.
     */
    TextView notifyDisplay;
    TextView labelj1;
    TextView labelb1;
    TextView labelb2;
    /**
     * Their text, padded and cut to eight characters, labels the two team buttons in the timeout
     * dialog.
     */
    TextView et1;
    TextView et2;
    /**
     * Shows the net seconds added to the period clock through the context menu; it is hidden again
     * when a new period starts or getprefs runs.
     */
    TextView Adjust;
    ImageView imgv;
    ImageView imgv2;
    Button controlj1;
    Button controlb1;
    Button controlb2;
    Button butresetall;
    Button butj1j2;
    /**
     * The live counter for each clock; every pause or reset replaces the object, so code must read
     * these fields at the time of use rather than keep an older reference.
     */
    MyCount counterj1;
    MyCount counterb1;
    MyCount counterb2;
    MyCount counterTrans;
    LinearLayout mLinearLayout;
    // values entered in preferences screen
    String TIMER_PRESSED;
    /**
     * Background choice: the string "null" means no background, "default" the built-in drawable,
     * and anything else a file path.
     */
    String prefOneBackground;
    String prefAlert;
    /**
     * All lengths, including prefAlert, are stored as strings of whole seconds and scaled by
     * getprefs; prefPeriod is a count of periods; the yes/no options are tested with
     * equals("yes").
     */
    String prefPeriodLen;
    String prefInterval;
    String prefPeriod;
    String prefJam;
    String prefTimeOut;
    String prefBack;
    String prefNoSleep;
    String prefTone;
    String prefVibrate;
    String prefAirplane;
    String controlname;

    /**
     * Read in displayupgrade from a key that includes the version name and sent with the upgrade
     * prompt event.
     */
    Integer FlogCount;
    // stores preferences
    SharedPreferences myPrefs;
    /**
     * Request code that onActivityResult matches to store a picked background image.
     */
    private static final int PICK_IMAGE = 100;
    // lengths for timers, changed from preferences
    int lengthperiod = 30 * 60 * 1000;  // 30 minutes
    /**
     * These defaults, like lengthperiod above, are overwritten by getprefs in onCreate before any
     * counter is built.
     */
    int lengthjam = 2 * 60 * 1000;	  // 2 minutes
    int lengthtimeout = 1 * 60 * 1000;  // 1 minute
    /**
     * The transition and overtime interval lengths are fixed; no preference changes them.
     */
    int lengthtransition = 30 * 1000;  // 30 secs
    int lengthinterval = 30 * 60 * 1000;  // 30 minutes
    int lengthovertimeinterval = 1 * 60 * 1000;  // 1 minute
    int length = 0;			//what length the timer should be
    /**
     * getprefs replaces this with prefAlert as whole seconds (default 10), the unit onTick
     * compares against; the millisecond value here is only the starting value.
     */
    int alert = 10 * 1000; // at what point flash notice is displayed for gameover.
    /**
     * Timeouts charged to each team through the timeout dialog, capped at 3 and cleared by
     * DoTimerReset("ALL").
     */
    int timeouta = 0;
    int timeoutb = 0;
    /**
     * Scratch value for the pause arithmetic in the three control handlers.
     */
    long currentTime = 0;
    // lengths and statuses for timers
    int lengthj1 = 0;
    /**
     * Lengths the next fresh counter of each clock is built with; the context menu adds to
     * lengthb1 and lengthb2, and DoTimerReset copies them back from the preference lengths.
     */
    int lengthb1 = 0;
    int lengthb2 = 0;
    /**
     * One-based number of the current period; it ends one past prefPeriod once the last period is
     * over, which is what makes updatePeriodCounter open the overtime dialog.
     */
    int periodcounter = 1;
    /**
     * Jams started since the last getprefs; the adjust menu gets its items only once this is above
     * zero.
     */
    int jamcounter = 0;

    /**
     * Keys into the "myPrefs" SharedPreferences file that getprefs reads.
     */
    String MY_ALERT = "alert";
    String MY_PERIOD = "period";
    String MY_PERIODLEN = "periodlen";
    String MY_BACK = "back";
    String MY_STARTTWO = "starttwo";
    String MY_TONE = "tone";
    String MY_JAM = "jam";
    String MY_TIMEOUT = "timeout";
    String MY_VIBRATE = "vibrate";
    String MY_NOSLEEP = "nosleep";
    String MY_AIRPLANE = "airplane";
    String MY_INTERVAL = "interval";

    //If true, ask before resetting all timers when leaving
    boolean checkbackvalue = false;
    boolean officialtimeout = false;
    /**
     * Set only when getprefs itself switched airplane mode on, so leaving turns it off again only
     * in that case.
     */
    boolean killairplaneonexit = false;
    /**
     * True while the period clock is in its last 30 seconds; controlb1 refuses to start a jam
     * while it is set.
     */
    boolean preventjam = false;
    /**
     * Set when the period clock runs out and cleared when the period starts again or getprefs
     * runs; while set, runcontroltr turns a plain transition into an interval.
     */
    boolean periodhasfinished = false;

    //stores number of timers running
    int timerCount = 0;
    // sets state of controlj1=play button
    int statej1 = 0;
    /**
     * statej1 above is 0 when stopped or paused (next click starts or resumes), 1 when running
     * (next click pauses) and 2 when finished (next click rebuilds). statetr is 0 idle, 1
     * counting, 2 a stop request, 4 a request to start an interval and 5 a request to start an
     * overtime interval.
     */
    int statetr = 0;
    /**
     * Set at every start and every resume, so the elapsed time computed on pause covers only the
     * run since the last resume.
     */
    long startTimej1 = 0;		//records when a timer has been started or resumed
    long startTimetr = 0;		//records when a timer has been started or resumed
    long timeElapsedj1 = 0;		//records time elapsed between start of timer and pause
    long timeRemainingj1 = 0;	//records time remaining when a timer is paused
    /**
     * Remaining time saved at the last pause; 0 means no pause since the last rebuild, and then
     * the remaining time is taken from lengthj1 instead. Example: length 1800000, paused after
     * 60000 gives 1740000; resumed and paused 30000 later gives 1710000.
     */
    long prevTimeRemainingj1 = 0;

    boolean launchTwo = false;
    boolean j1pause = false;
    /**
     * Net seconds added to the period by the context menu, shown in Adjust as "+20" or "-5".
     */
    Integer AdjustCount = 0;

    /**
     * 0 ready, 1 running, 2 ended; the running branch moves to 2 and clicks again, so a jam never
     * stays paused.
     */
    int stateb1 = 0;
    long startTimeb1 = 0;		//records when a timer has been started or resumed
    long timeElapsedb1 = 0;		//records time elapsed between start of timer and pause
    long timeRemainingb1 = 0;	//records time remaining when a timer is paused
    long prevTimeRemainingb1 = 0;

    /**
     * 0 ready, 1 running, 2 ended by the user or the counter (which also restarts the transition
     * clock), 3 ended by DoTimerReset without touching the transition clock.
     */
    int stateb2 = 0;
    long startTimeb2 = 0;		//records when a timer has been started or resumed
    long timeElapsedb2 = 0;		//records time elapsed between start of timer and pause
    long timeRemainingb2 = 0;	//records time remaining when a timer is paused
    long prevTimeRemainingb2 = 0;

    float divisor = 1000;


    /**
     * Becomes 1 after pauseall clicked a control and 0 after resumeall did.
     */
    int stateall = 0;

    int FontSize = 30;
    int TimerColor = Color.GREEN;
    /**
     * Menu info kept from onCreateContextMenu for onContextItemSelected when the item carries
     * none; onContextMenuClosed clears it.
     */
    private AdapterView.AdapterContextMenuInfo lastMenuInfo = null;


    /**
     * Formats as MM:SS with tenths in a small tag for Html.fromHtml. For example, 90500 becomes
     * 01:30 and .5. Hours are not shown, so minutes wrap at 60.
     */
    public String formatTime(long durationInMs) {
        // Dividing by 100 counts whole tenths and the % 10 below keeps only the last digit; both
        // divisions truncate, so 1999 ms shows 00:01.9, not 00:02.0.
        long msSpent = durationInMs / 100;
        long sSpent = durationInMs / 1000;
        long mSpent = sSpent / 60;
        sSpent = sSpent % 60;
        mSpent = mSpent % 60;
        msSpent = msSpent % 10;
        String timeSinceSSpent = String.valueOf(sSpent);
        String timeSinceMSpent = String.valueOf(mSpent);
        String timeSinceMsSpent = String.valueOf(msSpent);
        if (sSpent < 10) {
            timeSinceSSpent = "0" + sSpent;
        }
        if (mSpent < 10) {
            timeSinceMSpent = "0" + mSpent;
        }

        String timeformatted = timeSinceMSpent + ":" + timeSinceSSpent + ".<small>" + timeSinceMsSpent + "</small>";

        return timeformatted;
    }

    /**
     * Builds the screen: reads preferences, styles the four displays, creates the four counters at
     * their starting lengths and wires the long-press actions; the period button starts hidden and
     * the timeout button disabled.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // These views must be found before getprefs, which writes to labelj1, labelb1 and Adjust
        // and sets mLinearLayout's background.
        mLinearLayout = (LinearLayout) findViewById(R.id.LinearLayout02);

        labelj1 = (TextView) findViewById(R.id.labelperiod);
        labelb2 = (TextView) findViewById(R.id.labelb2);
        labelb1 = (TextView) findViewById(R.id.labelb1);
        Adjust = (TextView) findViewById(R.id.txtAdjust);
        // Runs before the counters below are built, so lengthperiod, lengthjam and lengthtimeout
        // already hold the user's values.
        getprefs();

        // Requests a banner for the layout's AdView once per onCreate.
        AdView adView = (AdView) this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/LCD.TTF");

        timeDisplayj1 = (TextView) findViewById(R.id.timerj1);
        timeDisplayb1 = (TextView) findViewById(R.id.timerb1);
        timeDisplayb2 = (TextView) findViewById(R.id.timerb2);
        timeDisplaytr = (TextView) findViewById(R.id.timertr);
        Acount = (TextView) findViewById(R.id.txtTeamACount);
        Bcount = (TextView) findViewById(R.id.txtTeamBCount);
        et1 = (TextView) findViewById(R.id.editText1);
        et2 = (TextView) findViewById(R.id.editText2);
        Log.v(getClass().getName(), "got here = 1");

        timeDisplayj1.setTypeface(tf);
        timeDisplayb1.setTypeface(tf);
        timeDisplayb2.setTypeface(tf);
        timeDisplaytr.setTypeface(tf);

        timeDisplayj1.setTextColor(this.TimerColor);
        timeDisplayb1.setTextColor(this.TimerColor);
        timeDisplayb2.setTextColor(this.TimerColor);
        timeDisplaytr.setTextColor(this.TimerColor);

        // The working lengths start at the preference lengths; the context menu and DoTimerReset
        // change them later.
        lengthj1 = lengthperiod;
        lengthb1 = lengthjam;
        lengthb2 = lengthtimeout;
        timeDisplayj1.setText(Html.fromHtml(formatTime(lengthj1)));
        timeDisplayb1.setText(Html.fromHtml(formatTime(lengthb1)));
        timeDisplayb2.setText(Html.fromHtml(formatTime(lengthb2)));

        // A long press on the period display opens the adjust menu built in onCreateContextMenu.
        registerForContextMenu(timeDisplayj1);

        // Background color for TextViews
        labelj1.getBackground().setColorFilter(Color.rgb(0, 102, 153), PorterDuff.Mode.SRC_ATOP);
        labelb1.getBackground().setColorFilter(Color.rgb(0, 102, 153), PorterDuff.Mode.SRC_ATOP);
        labelb2.getBackground().setColorFilter(Color.rgb(0, 102, 153), PorterDuff.Mode.SRC_ATOP);
        et1.getBackground().setColorFilter(Color.rgb(0, 102, 153), PorterDuff.Mode.SRC_ATOP);
        et2.getBackground().setColorFilter(Color.rgb(0, 102, 153), PorterDuff.Mode.SRC_ATOP);

        timeDisplayj1.getBackground().setColorFilter(Color.rgb(0, 0, 51), PorterDuff.Mode.SRC_ATOP);
        notifyDisplay = (TextView) findViewById(R.id.notify);

        butresetall = (Button) findViewById(R.id.resetall);

        controlj1 = (Button) findViewById(R.id.controlj1);
        controlb1 = (Button) findViewById(R.id.controlb1);
        // Every counter ticks each 100 ms, matching the tenths digit formatTime shows; the tag
        // tells MyCount.onFinish which clock's state to change.
        counterj1 = new MyCount(lengthj1, 100, timeDisplayj1, controlj1, "J1");
        counterb1 = new MyCount(lengthb1, 100, timeDisplayb1, controlb1, "B1");
        controlb2 = (Button) findViewById(R.id.controlb2);
        counterb2 = new MyCount(lengthb2, 100, timeDisplayb2, controlb2, "B2");
        // The transition counter gets controlb2 only to fill the button parameter; onFinish never
        // clicks it for TR.
        counterTrans = new MyCount(lengthtransition, 100, timeDisplaytr, controlb2, "TR");

        controlj1.setLongClickable(true);
        // A long press on the period button asks whether to reset only the period clock.
        controlj1.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                resetTimer("J1", "");
                return false;
            }
        });

        // The adjust label is registered as well, but onCreateContextMenu returns before adding
        // items for it, so its long press only shows the hint toast.
        registerForContextMenu(Adjust);
        Adjust.setLongClickable(true);
        Adjust.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                makeToast(getResources().getString(R.string.txtAdjustHint));
                return false;
            }
        });

        // The period button is hidden; the period is started and paused through performClick, for
        // example when a jam starts or a timeout is called.
        controlj1.setVisibility(View.INVISIBLE);
        butresetall.getBackground().setColorFilter(Color.YELLOW, PorterDuff.Mode.MULTIPLY);
        Log.v(getClass().getName(), "got here = 2");
        changeActionButtonColor(Color.GREEN);
        // The timeout button stays disabled until controlj1 first starts the period.
        controlb2.setEnabled(false);
        Log.v(getClass().getName(), "got here = 3");


    }

    /**
     * Builds the time-adjust menu for the pressed display and records which clock it targets in
     * TIMER_PRESSED for onContextItemSelected.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // For a plain view the supplied info may be null; the item handler falls back to this
        // saved value in that case.
        lastMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // Any view other than the three displays gets neither a header nor items.
        if (v.getId() == R.id.timerj1) {
            TIMER_PRESSED = "J1";
        } else if (v.getId() == R.id.timerb2) {
            TIMER_PRESSED = "B2";
        } else if (v.getId() == R.id.timerb1) {
            TIMER_PRESSED = "B1";
        } else {
            return;
        }

        menu.setHeaderTitle(getResources().getString(R.string.adjustperiod));

        // Adjustments are offered only after the first jam; before that a toast explains and no
        // items are added.
        if (jamcounter > 0) {
            menu.add(0, v.getId(), 0, getResources().getString(R.string.plus_1sec));
            menu.add(0, v.getId(), 0, getResources().getString(R.string.plus_2sec));
            menu.add(0, v.getId(), 0, getResources().getString(R.string.plus_5sec));
            menu.add(0, v.getId(), 0, getResources().getString(R.string.plus_10sec));
            menu.add(0, v.getId(), 0, getResources().getString(R.string.plus_30sec));
            menu.add(0, v.getId(), 0, getResources().getString(R.string.minus_30sec));
            menu.add(0, v.getId(), 0, getResources().getString(R.string.minus_10sec));
            menu.add(0, v.getId(), 0, getResources().getString(R.string.minus_5sec));
            menu.add(0, v.getId(), 0, getResources().getString(R.string.minus_2sec));
            menu.add(0, v.getId(), 0, getResources().getString(R.string.minus_1sec));
        } else {
            makeToast(getResources().getString(R.string.cannotadjust));
        }
        Log.v(getClass().getName(), "got here = 1");

    }

    /**
     * Applies the chosen step to the clock named by TIMER_PRESSED, finding its button and display
     * by resource name.
     */
    public boolean onContextItemSelected(MenuItem item) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        if (info == null) {
            info = lastMenuInfo;
        }

        // Resource names are built from the tag: "J1" gives controlj1 and timerj1, so the ids in
        // the layout must follow that naming.
        int butID = getResources().getIdentifier("org.dorletra.android.jamtimerfree:id/control" + TIMER_PRESSED.toLowerCase()
                , null, null);
        Button WhichButt = (Button) findViewById(butID);
        butID = getResources().getIdentifier("org.dorletra.android.jamtimerfree:id/timer" + TIMER_PRESSED.toLowerCase()
                , null, null);
        TextView WhichTimer = (TextView) findViewById(butID);

        // Each title maps to a signed step in milliseconds, from -30000 to +30000, passed to
        // updateTimer.
        if (item.getTitle() == getResources().getString(R.string.plus_30sec)) {
            updateTimer(TIMER_PRESSED, WhichTimer, WhichButt, 30000);

        } else if (item.getTitle() == getResources().getString(R.string.minus_30sec)) {
            updateTimer(TIMER_PRESSED, WhichTimer, WhichButt, -30000);

        } else if (item.getTitle() == getResources().getString(R.string.minus_10sec)) {
            updateTimer(TIMER_PRESSED, WhichTimer, WhichButt, -10000);

        } else if (item.getTitle() == getResources().getString(R.string.minus_5sec)) {
            updateTimer(TIMER_PRESSED, WhichTimer, WhichButt, -5000);

        } else if (item.getTitle() == getResources().getString(R.string.minus_2sec)) {
            updateTimer(TIMER_PRESSED, WhichTimer, WhichButt, -2000);

        } else if (item.getTitle() == getResources().getString(R.string.minus_1sec)) {
            updateTimer(TIMER_PRESSED, WhichTimer, WhichButt, -1000);

        } else if (item.getTitle() == getResources().getString(R.string.plus_10sec)) {
            updateTimer(TIMER_PRESSED, WhichTimer, WhichButt, 10000);

        } else if (item.getTitle() == getResources().getString(R.string.plus_5sec)) {
            updateTimer(TIMER_PRESSED, WhichTimer, WhichButt, 5000);

        } else if (item.getTitle() == getResources().getString(R.string.plus_2sec)) {
            updateTimer(TIMER_PRESSED, WhichTimer, WhichButt, 2000);

        } else if (item.getTitle() == getResources().getString(R.string.plus_1sec)) {
            updateTimer(TIMER_PRESSED, WhichTimer, WhichButt, 1000);

        } else {
            return false;
        }
        return true;

    }

    /**
     * Drops the saved menu info so a later menu cannot reuse it.
     */
    public void onContextMenuClosed(Menu menu) {
        this.lastMenuInfo = null;
    }

    /**
     * Loads the saved options, converts lengths to milliseconds, applies keep-awake, airplane and
     * background settings, and resets the period and jam counters and the adjust label. It runs in
     * onCreate and again from DoTimerReset("ALL"), so it must leave every counter at the start of
     * a bout.
     */
    public void getprefs() {
        // Get preferences, set initial screen levels
        myPrefs = this.getSharedPreferences("myPrefs", MODE_PRIVATE);
        // Defaults are seconds as strings: "1800" is 30 minutes, "120" a 2-minute jam, "60" a
        // 1-minute timeout, and "2" is the number of periods.
        prefAlert = myPrefs.getString(MY_ALERT, "10");
        prefPeriodLen = myPrefs.getString(MY_PERIODLEN, "1800");
        prefInterval = myPrefs.getString(MY_INTERVAL, "1800");
        prefPeriod = myPrefs.getString(MY_PERIOD, "2");
        prefJam = myPrefs.getString(MY_JAM, "120");
        prefTimeOut = myPrefs.getString(MY_TIMEOUT, "60");
        prefBack = myPrefs.getString(MY_BACK, "no");
        prefTone = myPrefs.getString(MY_TONE, "yes");
        prefVibrate = myPrefs.getString(MY_VIBRATE, "no");
        prefNoSleep = myPrefs.getString(MY_NOSLEEP, "no");
        prefAirplane = myPrefs.getString(MY_AIRPLANE, "no");
        if (prefBack.equals("yes")) {
            checkbackvalue = true;
        } else {
            checkbackvalue = false;
        }

        // Set the timer lengths based on prefs
        lengthperiod = Integer.parseInt(prefPeriodLen.trim()) * 1000;
        // Each value is whole seconds times 1000, so "120" becomes 120000 ms; text that is not an
        // integer after trimming makes parseInt throw NumberFormatException.
        lengthjam = Integer.parseInt(prefJam.trim()) * 1000;
        lengthtimeout = Integer.parseInt(prefTimeOut.trim()) * 1000;
        lengthinterval = Integer.parseInt(prefInterval.trim()) * 1000;
        // alert stays in seconds, the unit onTick compares millisUntilFinished / 1000 against.
        alert = Integer.parseInt(prefAlert.trim());

        imgv = (ImageView) findViewById(R.id.nosleep);
        imgv2 = (ImageView) findViewById(R.id.airplane);

        // Keep-awake applies to this window only, with its icon shown or hidden to match.
        if (prefNoSleep.equals("yes")) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            imgv.setImageResource(R.drawable.nosleep2);
            imgv.setVisibility(View.VISIBLE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            imgv.setImageResource(R.drawable.blanknosleep);
            imgv.setVisibility(View.GONE);
        }

        // Logs the jam length and keep-awake choice as an analytics event.
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("JamLen", prefJam);
        parameters.put("NoSleep", prefNoSleep);

        FlurryAgent.onEvent("Preferences", parameters);


        if (prefAirplane.equals("yes")) {
            imgv2.setImageResource(R.drawable.airplane);
            imgv2.setVisibility(View.VISIBLE);

        } else {
            imgv2.setImageResource(R.drawable.blanknosleep);
            imgv2.setVisibility(View.GONE);

        }


        labelj1.setText(getResources().getText(R.string.labelperiod) + " " + periodcounter + " "
                + getResources().getText(R.string.of) + " " + prefPeriod);

        Context mContext = getApplicationContext();
        // Airplane mode is turned on only if it was off and the write took effect, and
        // killairplaneonexit remembers that for DoTimerReset.
        if (prefAirplane.equals("yes")) {
            boolean isEnabled = Settings.System.getInt(mContext.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1;
            // From API 17 apps cannot write this setting: putInt returns false, and nothing is
            // broadcast or undone on exit.
            if (!isEnabled && Settings.System.putInt(mContext.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1)) {
                killairplaneonexit = true;
                Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
                intent.putExtra("state", 1);
                mContext.sendBroadcast(intent);
            }

            // The receiver only logs service-state broadcasts; it is registered on the application
            // context each time this branch runs.
            IntentFilter intentFilter = new IntentFilter("android.intent.action.SERVICE_STATE");

            BroadcastReceiver mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d("AirplaneMode", "Service state changed");
                }
            };

            mContext.registerReceiver(mReceiver, intentFilter);


        }


        // Counters and the adjust total return to the start of a bout; DoTimerReset relies on
        // periodhasfinished being false here so its period reset does not launch an interval.
        jamcounter = 0;
        periodcounter = 1;
        labelj1.setText(getResources().getText(R.string.labelperiod) + " " + periodcounter + " "
                + getResources().getText(R.string.of) + " " + prefPeriod);
        labelb1.setText(getResources().getText(R.string.labelb1));
        periodhasfinished = false;
        AdjustCount = 0;
        Adjust.setText("");
        Adjust.setVisibility(View.GONE);

        // The stored string picks the background as described for prefOneBackground.
        prefOneBackground = myPrefs.getString("ONE_BG_PATH", "default");

        if (prefOneBackground.equals("null")) {
            mLinearLayout.setBackgroundDrawable(null);
        } else if (prefOneBackground.equals("default")) {
            mLinearLayout.setBackgroundResource(R.drawable.metal_12);
        } else {
            // A custom path is used only while the file still exists; readBitmap returns null when
            // the file cannot be opened or decoded.
            File dir = new File(prefOneBackground);
            if (dir.exists()) {
                Drawable icon = null;
                icon = new BitmapDrawable(readBitmap(Uri.fromFile(dir)));
                if (icon != null) {
                    mLinearLayout.setBackgroundDrawable(icon);
                }
            } else {
                makeToast(getResources().getString(R.string.image_not_found));
                mLinearLayout.setBackgroundResource(R.drawable.metal_12);
            }
        }

    }

    /**
     * Click handler for the period clock, switching on statej1. Pause cancels the counter and
     * builds a fresh one from the remaining time; a later click starts that fresh counter, which
     * is how resume works.
     */
    public void controlj1(View view) {
        Log.v(getClass().getName(),
                "controlj1 called -  stateb1: " + stateb1 + " statetr: " + statetr + " stateb2: " + stateb2 + " statej1: " + statej1 + " periodhasfinished: " + periodhasfinished);
        switch (statej1) {

            case 0:
                // Marks this start or resume; the pause branch measures elapsed time from it.
                startTimej1 = System.currentTimeMillis();
                counterj1.start();
                controlj1.setText(R.string.pause);
                controlj1.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
                statej1 = 1;
                timerCount++;
                j1pause = false;
                // Called after the label changes, because checkpauseall decides only from the
                // button labels.
                checkpauseall();
                Log.v("controlj1:", "controlj1 timer started");
                // A running period is the precondition for calling a timeout, so the timeout
                // button is enabled here.
                controlb2.setEnabled(true);
                periodhasfinished = false;
                break;
            case 1:
                currentTime = System.currentTimeMillis();
                timeElapsedj1 = (currentTime - startTimej1);
                // Remaining is base minus elapsed, where the base is lengthj1 before the first
                // pause and the last saved remaining after it. Example: length 120000, run 20000
                // ms gives 100000; resume, run 5000 ms gives 95000.
                if (prevTimeRemainingj1 == 0) {
                    timeRemainingj1 = lengthj1 - timeElapsedj1;
                } else {
                    timeRemainingj1 = prevTimeRemainingj1 - timeElapsedj1;
                }
                Log.v("controlj1:", "controlj1 timer paused");

                counterj1.cancel();

                timeDisplayj1.setText(Html.fromHtml(formatTime(timeRemainingj1)));

                controlj1.setText(R.string.resume);
                controlj1.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
                prevTimeRemainingj1 = timeRemainingj1;

                // The replacement counter starts only on the next click, in case 0.
                counterj1 = new MyCount(timeRemainingj1, 100, timeDisplayj1, controlj1, "J1");


                timerCount--;
                statej1 = 0;
                j1pause = true;
                checkpauseall();
                break;
            // Reached after the period finishes or from DoTimerReset; it rebuilds the counter at
            // lengthj1 and lifts the jam block.
            case 2:
                prevTimeRemainingj1 = 0;
                counterj1 = new MyCount(lengthj1, 100, timeDisplayj1, controlj1, "J1");


                controlj1.setText(R.string.start);
                controlj1.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
                timeDisplayj1.setText(Html.fromHtml(formatTime(lengthj1)));
                timeDisplayj1.setBackgroundColor(Color.TRANSPARENT);
                statej1 = 0;
                j1pause = false;
                preventjam = false;
                //Start transition timer after period ends if controlb1 is not running
                if (periodhasfinished) {
                    if ((stateb1 != 1) && (periodcounter <= Integer.parseInt(prefPeriod.trim()))) {
                        statetr = 4;
                        runcontroltr();
                    }
                }
                break;
        }
        Log.v(getClass().getName(), "1: " + timeRemainingj1 + " " + lengthperiod + " " + timeElapsedj1);
    }

    /**
     * Click handler for the jam clock, switching on stateb1. Starting a jam also starts or resumes
     * the period and stops the transition clock; ending a jam may advance the period and start the
     * transition clock.
     */
    public void controlb1(View view) {
        Log.v(getClass().getName(),
                "controlb1 called -  stateb1: " + stateb1 + " statetr: " + statetr + " stateb2: " + stateb2 + " statej1: " + statej1 + " periodhasfinished: " + periodhasfinished);
        switch (stateb1) {
            case 0:
                // preventjam is set by the period counter's onTick during its last 30 seconds, so
                // no jam may start then.
                if (preventjam) {
                    makeToast(getResources().getString(R.string.wftda234));
                } else {
                    startTimeb1 = System.currentTimeMillis();
                    counterb1.start();
                    controlb1.setText(R.string.pausejam);
                    controlb1.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);

                    timerCount++;
                    checkpauseall();
                    // stateb1 is 1 before the period is clicked below; the period is clicked only
                    // when it is stopped or paused and periods remain, so a jam after the last
                    // period does not restart the period clock.
                    stateb1 = 1;

                    //Start period if not running
                    if ((statej1 == 0) && (periodcounter <= Integer.parseInt(prefPeriod.trim()))) controlj1.performClick();
                    //   Stop transition timer if it's running
                    statetr = 2;
                    // statetr 2 makes runcontroltr cancel the transition counter and return it to
                    // idle; if a timeout is running, runcontroltr only records the 2.
                    runcontroltr();
                    notifyDisplay.setText("");
                    timeDisplaytr.setText("");
                    // The jam number in labelb1 counts from 1 after each getprefs.
                    jamcounter++;
                    labelb1.setText(getResources().getText(R.string.labelb1) + " #" + jamcounter);

                }
                break;

            case 1:		//jamtimer is running
                currentTime = System.currentTimeMillis();
                timeElapsedb1 = (currentTime - startTimeb1);
                if (prevTimeRemainingb1 == 0) {
                    timeRemainingb1 = lengthb1 - timeElapsedb1;
                } else {
                    timeRemainingb1 = prevTimeRemainingb1 - timeElapsedb1;
                }
                counterb1.cancel();
                timeDisplayb1.setText(Html.fromHtml(formatTime(timeRemainingb1)));
                controlb1.setText(R.string.startjam);
                controlb1.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
                prevTimeRemainingb1 = timeRemainingb1;
                counterb1 = new MyCount(timeRemainingb1, 100, timeDisplayb1, controlb1, "B1");


                timerCount--;
                // State 2 together with the click at the end of this branch resets the jam, so
                // pausing a jam ends it.
                stateb1 = 2;
                checkpauseall();

                //if time to end period
                Log.v(getClass().getName(),
                        "controlb1: case 1, stateb1: " + stateb1 + " statetr: " + statetr + " statej1: " + statej1 + " stateb2: " + stateb2);
                // A period that ran out during this jam is counted now that the jam is over.
                if (periodhasfinished) {
                    updatePeriodCounter();
                }

                //if stateb2 = 0 then start the transition timer
                if (stateb2 == 0) {
                    statetr = 0;
                    Log.v(getClass().getName(),
                            "controlb1: running controltr because stateb2<>0");
                    if (periodcounter <= Integer.parseInt(prefPeriod.trim())) runcontroltr();
                }
                controlb1.performClick(); //pause it once to finish it so we can start to play again
                break;

            // Rebuilds at lengthb1 so the next start counts a full jam, and removes the alert
            // background.
            case 2:
                prevTimeRemainingb1 = 0;
                counterb1 = new MyCount(lengthb1, 100, timeDisplayb1, controlb1, "B1");
                controlb1.setText(R.string.startjam);
                controlb1.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
                timeDisplayb1.setText(Html.fromHtml(formatTime(lengthb1)));
                timeDisplayb1.setBackgroundColor(Color.TRANSPARENT);
                stateb1 = 0;
                break;
        }
    }

    /**
     * Acts on the transition clock according to statetr, which callers set just before calling.
     * One counterTrans field serves the gap between jams (lengthtransition) and the longer gaps
     * (lengthinterval and lengthovertimeinterval); states 0, 4 and 5 leave it counting in state 1.
     */
    public void runcontroltr() {
        Log.v(getClass().getName(),
                "controlTR called -  stateb1: " + stateb1 + " statetr: " + statetr + " stateb2: " + stateb2 + " statej1: " + statej1 + " periodhasfinished: " + periodhasfinished);

        // Once the period is over, a start request becomes an interval, while stop requests and
        // overtime keep their state. Example: controlb1 sets 0 after the last jam of period 1;
        // with periodhasfinished set this becomes 4 and a lengthinterval countdown starts.
        if (periodhasfinished) {
            if ((statetr != 5) && (statetr != 2)) {
                statetr = 4;
            }
        }

        //time out case stateb2=1
        if (stateb2 == 1) {
            // While a timeout runs the switch is skipped: only the state changes, and counterTrans
            // is not cancelled here.
            statetr = 2;
        } else {

            switch (statetr) {

                case 0:
                    startTimetr = System.currentTimeMillis();
                    counterTrans.start();
                    notifyDisplay.setText(getResources().getString(R.string.timetonextjam));
                    statetr = 1;
                    break;

                // Cancels the running counter but keeps statetr at 1, and shows timeRemainingb1
                // rather than the transition time.
                case 1:
                    currentTime = System.currentTimeMillis();
                    counterTrans.cancel();
                    timeDisplaytr.setText(Html.fromHtml(formatTime(timeRemainingb1)));
                    break;

                // Stop: cancel, rebuild at the 30-second length so case 0 can start it again, and
                // blank the display.
                case 2:
                    counterTrans.cancel();
                    counterTrans = new MyCount(lengthtransition, 100, timeDisplaytr, controlb2, "TR");
                    timeDisplaytr.setText(Html.fromHtml(formatTime(lengthtransition)));
                    timeDisplaytr.setBackgroundColor(Color.TRANSPARENT);
                    timeDisplaytr.setText("");
                    statetr = 0;
                    break;

                // Intervals need a new counter because the existing one was built with
                // lengthtransition.
                case 4:
                    counterTrans.cancel();
                    counterTrans = new MyCount(lengthinterval, 100, timeDisplaytr, controlb2, "TR");
                    timeDisplaytr.setText(Html.fromHtml(formatTime(lengthinterval)));
                    timeDisplaytr.setBackgroundColor(Color.TRANSPARENT);
                    startTimetr = System.currentTimeMillis();
                    counterTrans.start();
                    notifyDisplay.setText(getResources().getString(R.string.timetonextjam));
                    statetr = 1;
                    break;

                case 5: //overtime interval
                    counterTrans.cancel();
                    counterTrans = new MyCount(lengthovertimeinterval, 100, timeDisplaytr, controlb2, "TR");
                    timeDisplaytr.setText(Html.fromHtml(formatTime(lengthovertimeinterval)));
                    timeDisplaytr.setBackgroundColor(Color.TRANSPARENT);
                    startTimetr = System.currentTimeMillis();
                    counterTrans.start();
                    notifyDisplay.setText(getResources().getString(R.string.timetonextjam));
                    statetr = 1;
                    break;

            }
        }
    }

    /**
     * Click handler for the timeout clock, switching on stateb2. Calling a timeout requires a
     * running period, pauses it and stops the transition clock; when the button shows the start
     * label, a dialog can turn it into an official timeout or charge a team.
     */
    public void controlb2(View view) {

        switch (stateb2) {


            case 0:
                if (statej1 != 1) {
                    makeToast(getResources().getString(R.string.periodtimernotrunning));
                } else {
                    // statej1 is already 1 here, so the click below takes controlj1's pause
                    // branch.
                    statej1 = 1;

                    controlj1.performClick(); // pause period timer if running

                    Log.v(getClass().getName(),
                            "Called in controlb2: stateb1: " + stateb1 + " statetr: " + statetr + " stateb2: " + stateb2 + " statej1: " + statej1);

                    // stateb2 is still 0 here, so runcontroltr runs its switch rather than only
                    // recording a stop.
                    if (statetr == 1) {  //stop transition timer if it is counting
                        runcontroltr();
                        notifyDisplay.setText("");
                        timeDisplaytr.setText("");
                    }

                    SpannableString s = new SpannableString(getResources().getString(R.string.timeoutmessage));
                    final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                    alertDialog.setTitle(getResources().getString(R.string.timeoutheader));
                    // The official button cancels the team-timeout counter started below and
                    // builds one of 3599999 ms, which formatTime shows as 59:59.9 since its
                    // minutes wrap at 60.
                    alertDialog.setButton(getResources().getString(R.string.timeoutofficial), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            counterb2.cancel();
                            counterb2 = new MyCount((3600000 - 1), 100, timeDisplayb2, controlb2, "B2");

                            timeDisplayb2.setText(Html.fromHtml(formatTime(60 * 60 * 1000)));
                            Log.v(getClass().getName(),
                                    "Counter reset to 60 mins stateb2: " + stateb2);
                            counterb2.start();
                            controlb2.setText(R.string.pause);
                            controlb2.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
                            checkpauseall();
                            stateb2 = 1;
                            // The jam button stays disabled until the timeout ends, in case 2 or 3
                            // or in the B2 branch of onFinish.
                            controlb1.setEnabled(false);

                        }
                    });

                    // Team buttons appear only when no jam is running; each press adds one to that
                    // team's tally, up to 3.
                    if (stateb1 != 1) {

                        // The team name is padded with spaces and cut to 8 characters: "Red"
                        // becomes "Red" plus five spaces, and "Thunderbolts" becomes "Thunderb".
                        alertDialog.setButton2((et2.getText() + "        ").subSequence(0, 8), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (timeoutb < 3) timeoutb++;
                                Bcount.setText(String.valueOf(timeoutb));
                            }
                        });

                        alertDialog.setButton3((et1.getText() + "        ").subSequence(0, 8), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (timeouta < 3) timeouta++;
                                Acount.setText(String.valueOf(timeouta));
                            }
                        });

                    } else {
                        // During a jam the message gains the during-jam text and the jam is ended
                        // by clicking controlb1 in state 1; since stateb2 is still 0, ending the
                        // jam can start the transition clock again, so it is stopped once more
                        // here.
                        s = new SpannableString(getResources().getString(R.string.timeoutmessage)
                                + getResources().getString(R.string.toduringjam));

                        if (stateb1 == 1) {
                            controlb1.performClick();
                            if (statetr == 1) {
                                runcontroltr();
                                notifyDisplay.setText("");
                                timeDisplaytr.setText("");
                            }
                        }

                    }
                    alertDialog.setIcon(R.drawable.icon);

                    // The dialog opens only if the button shows the start label; the counter below
                    // starts in either case.
                    if (controlb2.getText().toString().equals(getResources().getText(R.string.start))) {
                        alertDialog.setMessage(s);

                        alertDialog.show();
                    }


                    // The team-timeout counter starts at once with lengthb2; the official button
                    // later replaces it.
                    startTimeb2 = System.currentTimeMillis();
                    counterb2.start();

                    controlb2.setText(R.string.pause);
                    controlb2.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);

                    timerCount++;
                    checkpauseall();
                    stateb2 = 1;


                }
                break;


            // Pausing a timeout ends it: the remaining time is computed as for the other clocks,
            // then state 2 and a second click reset it.
            case 1:
                currentTime = System.currentTimeMillis();
                timeElapsedb2 = (currentTime - startTimeb2);
                if (prevTimeRemainingb2 == 0) {
                    timeRemainingb2 = lengthb2 - timeElapsedb2;
                } else {
                    timeRemainingb2 = prevTimeRemainingb2 - timeElapsedb2;
                }
                counterb2.cancel();
                timeDisplayb2.setText(Html.fromHtml(formatTime(timeRemainingb2)));
                controlb2.setText(R.string.resume);
                controlb2.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
                prevTimeRemainingb2 = timeRemainingb2;
                counterb2 = new MyCount(timeRemainingb2, 100, timeDisplayb2, controlb2, "B2");


                timerCount--;
                stateb2 = 2;
                checkpauseall();
                controlb2.performClick(); //resets timer
                break;

            // Reset after a timeout: the transition clock restarts (statetr 0, or an interval when
            // the period has finished) and jams are allowed again.
            case 2:
                prevTimeRemainingb2 = 0;
                counterb2 = new MyCount(lengthb2, 100, timeDisplayb2, controlb2, "B2");
                controlb2.setText(R.string.start);
                controlb2.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
                timeDisplayb2.setText(Html.fromHtml(formatTime(lengthb2)));
                stateb2 = 0;
                statetr = 0;
                runcontroltr();
                controlb1.setEnabled(true);
                timeDisplayb2.setBackgroundColor(Color.TRANSPARENT);
            // State 3 is set by DoTimerReset and resets the timeout without touching the
            // transition clock.
            case 3: //time out finished
                prevTimeRemainingb2 = 0;
                counterb2 = new MyCount(lengthb2, 100, timeDisplayb2, controlb2, "B2");
                controlb2.setText(R.string.start);
                controlb2.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
                timeDisplayb2.setText(Html.fromHtml(formatTime(lengthb2)));
                stateb2 = 0;
                timeDisplayb2.setBackgroundColor(Color.TRANSPARENT);
                controlb1.setEnabled(true);
                break;
        }

    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) //user is leaving program via back button
        {
            // checkbackvalue comes from the "back" preference; without it the timers reset and the
            // activity closes with no question, otherwise resetTimer asks first.
            if (!checkbackvalue) {
                //kill all timers without prompt
                DoTimerReset("ALL", "LEAVE");
            } else {
                resetTimer("ALL", "LEAVE");
            }

            // Returning true consumes the key, so the default back handling does not run; the
            // activity closes only through DoTimerReset's finish.
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.layout.menu, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each menu choice logs an analytics event before acting; quit follows the same
        // confirmation rule as the back key.
        switch (item.getItemId()) {
            case R.id.prefs_button:
                FlurryAgent.onEvent("Preferences selected");

                startActivity(new Intent(this, Prefs.class));
                return true;
            case R.id.help_button:
                FlurryAgent.onEvent("Help selected");

                startActivity(new Intent(this, help.class));
                return true;
            case R.id.quit:
                if (!checkbackvalue) {
                    //kill all timers without prompt
                    DoTimerReset("ALL", "LEAVE");
                } else {
                    resetTimer("ALL", "LEAVE");
                }
                return true;


            case R.id.toot_button: //backgrounds
                FlurryAgent.onEvent("Backgrounds selected");

                // The message includes the screen size in pixels, height then width, such as
                // "1280h x 720w)".
                Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

                SpannableString s = new SpannableString(getResources().getText(R.string.choose_background_style)
                        + " " + display.getHeight() + "h x " + display.getWidth() + "w)"
                        + getResources().getText(R.string.choose_background_style2));

                // Linkify marks web addresses and similar text as links; the movement method set
                // after show() makes them clickable.
                Linkify.addLinks(s, Linkify.ALL);
                final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle(getResources().getString(R.string.choose_background));
                alertDialog.setMessage(s);

                // Default and None apply at once and store "default" or "null" under ONE_BG_PATH
                // for getprefs.
                alertDialog.setButton(getResources().getString(R.string.defaultbutton),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                mLinearLayout.setBackgroundResource(R.drawable.metal_12);
                                myPrefs.edit().putString("ONE_BG_PATH", "default").commit();
                            }
                        });

                alertDialog.setButton2(getResources().getString(R.string.nonebutton),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                mLinearLayout.setBackgroundDrawable(null);
                                myPrefs.edit().putString("ONE_BG_PATH", "null").commit();
                            }
                        });


                // The custom-image button only shows a toast in this activity.
                alertDialog.setButton3(getResources().getString(R.string.custombutton),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Toast.makeText(Jamtimerfree.this,
                                        getResources().getText(R.string.notonfree), Toast.LENGTH_SHORT).show();
                            }
                        });

                alertDialog.setIcon(R.drawable.icon);
                // show() comes before the lookup below because the dialog's message view is
                // created when the dialog is shown.
                alertDialog.show();
                ((TextView) alertDialog.findViewById(android.R.id.message)).
                        setMovementMethod(LinkMovementMethod.getInstance());
                return true;

            case R.id.upgrade_button:
                displayupgrade();
                return true;


            case R.id.fb_button:
                CallFB();
                return true;


            default:
                return false;
        }
    }


    public void CallFB() {

        Facebook callFB = new Facebook(this);
        callFB.callFacebook();

    }

    /**
     * Shows a what's-new dialog in a WebView with a button that opens a store page; both answers
     * log an analytics event carrying FlogCount.
     */
    public void displayupgrade() {
        String versionName = "";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName + "";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // This local myPrefs is the default preferences file, not the "myPrefs" file held by the
        // field; FlogCount defaults to 1 and is not written in this method.
        FlogCount = myPrefs.getInt("countflogPref" + versionName, 1);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        dialogBuilder.setTitle(this.getString(R.string.whatsNewTitle));
        dialogBuilder.setIcon(R.drawable.icon);

        WebView wv = new WebView(this);
        String linkhtml = this.getString(R.string.whatsNewText);

        final String s1;

        String marketURL;

        // The last character of the version name picks which of two store URL resources the Yes
        // button opens: "4" selects one, anything else the other.
        if (versionName.substring(versionName.length() - 1).equals("4")) {
            marketURL = this.getString(R.string.AmazonAppStoreURL);
        } else {
            marketURL = this.getString(R.string.GooglePlayURL);
        }

        wv.loadData(linkhtml, "text/html", "utf-8");
        wv.setBackgroundColor(Color.TRANSPARENT);
        wv.getSettings().setDefaultTextEncodingName("utf-8");

        dialogBuilder.setView(wv);

        // Copied into a final local so the click listener can capture it.
        s1 = marketURL;

        dialogBuilder.setPositiveButton(getResources().getString(R.string.yesplease), new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        Uri uri = Uri.parse(s1);
                        HashMap<String, String> parameters = new HashMap<String, String>();
                        parameters.put("Upgrade", "Yes");
                        parameters.put("UpgradeCount", FlogCount.toString());
                        FlurryAgent.onEvent("Upgrade Prompt", parameters);
                        Jamtimerfree.this.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    }
                });

        dialogBuilder.setNegativeButton(getResources().getString(R.string.nota), new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        HashMap<String, String> parameters = new HashMap<String, String>();
                        parameters.put("Upgrade", "No");
                        parameters.put("UpgradeCount", FlogCount.toString());
                        FlurryAgent.onEvent("Upgrade Prompt", parameters);
                    }
                });
        dialogBuilder.show();
    }

    /**
     * Clicks every control currently labelled pause; for controlb2 this ends the timeout rather
     * than pausing it, since its running branch resets itself.
     */
    public void pauseall(View view) {
        Log.v("pauseall: ", "pauseall called : " + stateall);
        String pauselabel = getResources().getString(R.string.pause);

        if (controlj1.getText().toString().equals(pauselabel)) {
            controlj1.performClick();
            stateall = 1;
        }
        if (controlb1.getText().toString().equals(pauselabel)) {
            controlb1.performClick();
            stateall = 1;
        }
        if (controlb2.getText().toString().equals(pauselabel)) {
            controlb2.performClick();
            stateall = 1;
        }
    }

    /**
     * Wraps a message in a scrollable TextView whose links are clickable.
     */
    public ScrollView LinkifyText(String message) {


        ScrollView svMessage = new ScrollView(this);

        // Now create a TextView
        TextView tvMessage = new TextView(this);
        SpannableString spanText = new SpannableString(message);

        Linkify.addLinks(spanText, Linkify.ALL);
        tvMessage.setText(spanText);
        tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
        svMessage.setPadding(14, 2, 10, 12);
        svMessage.addView(tvMessage);

        return svMessage;

    }

    /**
     * Clicks every control labelled resume, which starts the counter built when it was paused.
     */
    public void resumeall(View view) {
        String resumelabel = getResources().getString(R.string.resume);

        if (controlj1.getText().toString().equals(resumelabel)) {
            controlj1.performClick();
            stateall = 0;
        }

        if (controlj1.getText().toString().equals(resumelabel)) {
            controlj1.performClick();
            stateall = 0;
        }
        if (controlb1.getText().toString().equals(resumelabel)) {
            controlb1.performClick();
            stateall = 0;
        }

        if (controlb2.getText().toString().equals(resumelabel)) {
            controlb2.performClick();
            stateall = 0;
        }

    }

    /**
     * Reset-all button: confirms with the general reset message, since "BOTH" matches neither
     * "RESET" nor "LEAVE".
     */
    public boolean resetall(View view) {
        resetTimer("ALL", "BOTH");
        return true;
    }


    /**
     * Adds AddValue milliseconds (negative to subtract) to one clock. A change that would leave no
     * time is refused; an idle clock is rebuilt directly, and a running or paused clock has its
     * button clicked twice so the normal pause path rebuilds the counter from the adjusted values.
     */
    public void updateTimer(String WhichTimer, TextView WhichTextView, Button WhichButton, int AddValue) {
        Log.v(getClass().getName(), "WhichTimer: " + WhichTimer + " AddValue: " + AddValue + " WhichButton: " + WhichButton.getText().toString()
                + " starttimej1: " + startTimej1 + " timeElapsedj1: " + timeElapsedj1);

        if (WhichTimer.equals("J1")) {
            // The saved remaining time is checked once a pause has happened, otherwise the full
            // length. Example: 20000 ms remaining with -30000 is refused with a toast; 40000
            // remaining with -30000 is allowed.
            if (((timeRemainingj1 > 0) && ((timeRemainingj1 + AddValue) <= 0))
                    || ((timeRemainingj1 == 0) && ((lengthj1 + AddValue) <= 0))) {
                makeToast(getResources().getString(R.string.no_time));
                return;
            } else {
                // lengthj1 is raised only for the clicks below and put back afterwards; the
                // adjusted time lives on in counterj1 and prevTimeRemainingj1.
                Integer oldlengthj1 = lengthj1;
                lengthj1 = lengthj1 + AddValue;

                // Steps are whole seconds, so this sum is exact: +30 then -10 shows "+20"; a net
                // -5 shows "-5".
                AdjustCount = AdjustCount + (AddValue / 1000);
                if (AdjustCount>0) {
                    Adjust.setText("+" + AdjustCount);
                } else {
                    Adjust.setText(AdjustCount + "");
                }
                Adjust.setVisibility(View.VISIBLE);
                timeDisplayj1.setBackgroundColor(Color.TRANSPARENT);

                // A paused clock computes its next remaining time from prevTimeRemainingj1, so
                // that value gets the same adjustment.
                if (prevTimeRemainingj1 > 0)
                    prevTimeRemainingj1 = prevTimeRemainingj1 + AddValue;

                if (WhichButton.getText().toString().equals(getResources().getString(R.string.start))) {
                    counterj1 = new MyCount(lengthj1, 100, timeDisplayj1, controlj1, "J1");


                    controlj1.setText(R.string.start);
                    controlj1.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
                    timeDisplayj1.setText(Html.fromHtml(formatTime(lengthj1)));
                } else if (WhichButton.getText().toString().equals(getResources().getString(R.string.pause))) {
                    // Running: the first click pauses using the adjusted base, and the second
                    // resumes with a counter built from it.
                    WhichButton.performClick();
                    WhichButton.performClick();

                } else if (WhichButton.getText().toString().equals(getResources().getString(R.string.resume))) {
                    // Paused: the first click starts the counter built at the pause, and the
                    // second pauses at once and rebuilds from prevTimeRemainingj1, leaving the
                    // clock paused at the new value.
                    WhichButton.performClick();
                    WhichButton.performClick();
                }

                lengthj1 = oldlengthj1;

            }
        }

        // B2 and B1 follow the same steps, except that lengthb2 and lengthb1 keep the adjustment
        // and no adjust total is shown.
        if (WhichTimer.equals("B2")) {
            if (((timeRemainingb2 > 0) && ((timeRemainingb2 + AddValue) <= 0))
                    || ((timeRemainingb2 == 0) && ((lengthb2 + AddValue) <= 0))) {
                makeToast(getResources().getString(R.string.no_time));
                return;
            } else {
                lengthb2 = lengthb2 + AddValue;
                timeDisplayb2.setBackgroundColor(Color.TRANSPARENT);

                if (prevTimeRemainingb2 > 0)
                    prevTimeRemainingb2 = prevTimeRemainingb2 + AddValue;

                if (WhichButton.getText().toString().equals(getResources().getString(R.string.start))) {
                    counterb2 = new MyCount(lengthb2, 100, timeDisplayb2, controlb2, "B2");
                    controlb2.setText(R.string.start);
                    controlb2.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
                    timeDisplayb2.setText(Html.fromHtml(formatTime(lengthb2)));
                } else if (WhichButton.getText().toString().equals(getResources().getString(R.string.pause))) {
                    WhichButton.performClick();
                    WhichButton.performClick();
                } else if (WhichButton.getText().toString().equals(getResources().getString(R.string.resume))) {
                    WhichButton.performClick();
                    WhichButton.performClick();
                }
            }
        }

        if (WhichTimer.equals("B1")) {

            if (((timeRemainingb1 > 0) && ((timeRemainingb1 + AddValue) <= 0))
                    || ((timeRemainingb1 == 0) && ((lengthb1 + AddValue) <= 0))) {
                makeToast(getResources().getString(R.string.no_time));
            } else {
                lengthb1 = lengthb1 + AddValue;
                timeDisplayb1.setBackgroundColor(Color.TRANSPARENT);

                if (prevTimeRemainingb1 > 0)
                    prevTimeRemainingb1 = prevTimeRemainingb1 + AddValue;

                if (WhichButton.getText().toString().equals(getResources().getString(R.string.start))) {
                    counterb1 = new MyCount(lengthb1, 100, timeDisplayb1, controlb1, "B1");
                    controlb1.setText(R.string.start);
                    controlb1.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
                    timeDisplayb1.setText(Html.fromHtml(formatTime(lengthb1)));
                } else if (WhichButton.getText().toString().equals(getResources().getString(R.string.pause))) {
                    WhichButton.performClick();
                    WhichButton.performClick();
                } else if (WhichButton.getText().toString().equals(getResources().getString(R.string.resume))) {
                    WhichButton.performClick();
                    WhichButton.performClick();
                }
            }
        }

    }

    /**
     * Confirmation wrapper around DoTimerReset; show() does not block, so this returns before the
     * user answers.
     */
    public void resetTimer(String TimerFlag, String ResetMode) {
        AlertDialog.Builder alertbox = new AlertDialog.Builder(this);

        // The message is chosen from ResetMode: "RESET", "LEAVE" or anything else. Only Yes runs
        // DoTimerReset.
        if ((TimerFlag.equals("ALL")) && (!ResetMode.equals("RESET")) && (!ResetMode.equals("LEAVE"))) {
            alertbox.setMessage(getResources().getString(R.string.sure_reset_all));
        } else if ((TimerFlag.equals("ALL")) && ResetMode.equals("RESET")) {
            alertbox.setMessage(getResources().getString(R.string.switching_two_teams)
                    + getResources().getString(R.string.are_you_sure));
        } else if ((TimerFlag.equals("ALL")) && ResetMode.equals("LEAVE")) {
            alertbox.setMessage(getResources().getString(R.string.leaving_screen_kill_active)
                    + getResources().getString(R.string.are_you_sure));
        } else {
            // For a single clock the flag itself goes into the question, e.g. "J1 timer?".
            alertbox.setMessage(getResources().getString(R.string.sure_want_reset) + TimerFlag + " timer?");
        }

        alertbox.setIcon(R.drawable.icon);

        alertbox.setTitle(R.string.advisory);
        alertbox.setPositiveButton(getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface arg0, int arg1) {
                DoTimerReset(TimerFlag, ResetMode);
            }
        });

        alertbox.setNegativeButton(getResources().getString(R.string.No), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface arg0, int arg1) {

            }
        });

        alertbox.show();

    }

    /**
     * TimerFlag is "ALL", "J1", "B1" or "B2". ResetMode "LEAVE" with "ALL" also restores airplane
     * mode and closes the activity.
     */
    public void DoTimerReset(String TimerFlag, String ResetMode) {

        // getprefs runs first so the lengths copied below are the current preferences, and so
        // periodhasfinished is false when controlj1's case 2 runs, keeping it from starting an
        // interval.
        if (TimerFlag.equals("ALL")) {
            timerCount = 0;
            getprefs();
        }

        // Each clock is reset by putting its button in the rebuild state and clicking it, which
        // reuses the handler's own reset branch.
        if ((TimerFlag.equals("ALL")) || (TimerFlag.equals("J1"))) {
            if (statej1 == 1) timerCount--;
            lengthj1 = lengthperiod;
            counterj1.cancel();
            timeDisplayj1.setText(getResources().getString(R.string.Done));
            timeDisplayj1.setBackgroundColor(Color.TRANSPARENT);

            controlj1.setText(R.string.restart);
            statej1 = 2;
            controlj1.performClick();
        }
        if ((TimerFlag.equals("ALL")) || (TimerFlag.equals("B1"))) {
            if (stateb1 == 1) timerCount--;
            lengthb1 = lengthjam;
            counterb1.cancel();
            timeDisplayb1.setText(getResources().getString(R.string.Done));
            timeDisplayb1.setBackgroundColor(Color.TRANSPARENT);

            controlb1.setText(R.string.restart);
            stateb1 = 2;
            controlb1.performClick();
        }

        if ((TimerFlag.equals("ALL")) || (TimerFlag.equals("B2"))) {
            if (stateb2 == 1) timerCount--;
            lengthb2 = lengthtimeout;
            counterb2.cancel();
            timeDisplayb2.setText(getResources().getString(R.string.Done));
            timeDisplayb2.setBackgroundColor(Color.TRANSPARENT);

            controlb2.setText(R.string.restart);
            // State 3 rather than 2, so the timeout reset does not restart the transition clock.
            stateb2 = 3;
            controlb2.performClick();
        }

        // The transition clock is stopped through runcontroltr's case 2; for "ALL" the timeout
        // click above has set stateb2 back to 0, so the switch runs.
        if (TimerFlag.equals("ALL")) {
            if (statetr == 1) timerCount--;
            lengthb2 = lengthtimeout;
            counterTrans.cancel();
            timeDisplaytr.setText(getResources().getString(R.string.Done));
            timeDisplaytr.setBackgroundColor(Color.TRANSPARENT);

            statetr = 2;
            runcontroltr();
            timeDisplaytr.setText("");

            timeouta = 0;
            timeoutb = 0;
            Acount.setText("");
            Bcount.setText("");
        }

        checkpauseall();
        notifyDisplay.setText("");

        // Leaving: airplane mode is switched off only when getprefs switched it on and it is still
        // on, and then the activity closes.
        if ((TimerFlag.equals("ALL")) && ResetMode.equals("LEAVE")) {
            Context mContext = getApplicationContext();
            boolean isEnabled = Settings.System.getInt(mContext.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1;
            Log.d("AirplaneMode", "killairplaneonexit: " + killairplaneonexit + " isEnabled:" + isEnabled);

            if (isEnabled && killairplaneonexit) {
                killairplaneonexit = false;
                // Toggle airplane mode.
                Settings.System.putInt(mContext.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
                Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
                intent.putExtra("state", 0);
                mContext.sendBroadcast(intent);
            }

            IntentFilter intentFilter = new IntentFilter("android.intent.action.SERVICE_STATE");

            BroadcastReceiver mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d("AirplaneMode", "Service state changed on exit");
                }
            };

            mContext.registerReceiver(mReceiver, intentFilter);


            finish();
        }

    }

    /**
     * CountDownTimer that draws into one display and, when it ends, updates the shared state named
     * by whichCounter ("J1", "B1", "B2" or "TR") and clicks activeButton to run that clock's reset
     * path. Every pause or reset builds a new instance, so alerted starts false again for it.
     */
    public class MyCount extends CountDownTimer {

        public TextView timeDisplay;
        public String whichCounter;
        public Button activeButton;
        public boolean alerted;

        public MyCount(long millisInFuture, long countDownInterval, TextView timeDisplayToUse, Button ButtonToUpdate,
                       String whichCounterToUpdate) {
            super(millisInFuture, countDownInterval);
            timeDisplay = timeDisplayToUse;
            activeButton = ButtonToUpdate;
            whichCounter = whichCounterToUpdate;

        }

        /**
         * Finish: beep and vibrate as the preferences say, then per clock: J1 stops the transition
         * clock, marks the period over and advances it unless a jam is running; TR starts the next
         * jam; B1 and B2 set the state whose click ends them.
         */
        public void onFinish() {
            timeDisplay.setText(getResources().getString(R.string.Done));
            timeDisplay.setBackgroundColor(Color.TRANSPARENT);
            if (prefTone.equals("yes")) {
                ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
                tg.startTone(ToneGenerator.TONE_PROP_BEEP2);
                tg.release();
            }
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            Log.v(getClass().getName(),
                    "timerfinished - stateb1: " + stateb1 + " statej1: " + statej1 + " statetr: " + statetr);
            if (prefVibrate.equals("yes")) {
                // The pattern waits 0 ms, vibrates 200 ms and pauses 500 ms; repeat index -1 plays
                // it once.
                long[] pattern = {0, 200, 500};
                v.vibrate(pattern, -1);
            }

            timerCount--;

            // statej1 2 makes the click at the end rebuild the period counter through controlj1's
            // case 2.
            if (whichCounter.equals("J1")) {
                statej1 = 2;
                if (statetr == 1) {
                    statetr = 2;
                    runcontroltr();
                    notifyDisplay.setText("");
                }

                periodhasfinished = true;

                if (stateb1 != 1) {
                    updatePeriodCounter();
                }
            }

            // The gap before the next jam is over, so the jam button is clicked; with stateb1 0
            // that starts a jam unless preventjam blocks it.
            if (whichCounter.equals("TR")) {
                timeDisplay.setText("");
                statetr = 2;
                runcontroltr();
                notifyDisplay.setText("");
                controlb1.performClick();
            }

            if (whichCounter.equals("B1")) {
                // Setting 1 makes the click below take the running branch, which ends and resets
                // the jam.
                stateb1 = 1;
            }

            if (whichCounter.equals("B2")) {
                stateb2 = 2;
                controlb1.setEnabled(true);
            }
            Log.v(getClass().getName(), " whichCounter>" + whichCounter);
            // TR is skipped because its activeButton is controlb2, and a click would act on the
            // timeout clock.
            if (!whichCounter.equals("TR")) {
                activeButton.performClick();
            }
        }

        /**
         * Runs about every 100 ms with the time left; it handles the alert, the jam block and the
         * display.
         */
        public void onTick(long millisUntilFinished) {

            // alert is in seconds, so it is compared against whole seconds left, not milliseconds.
            // Ticks come every 100 ms, so alerted lets only the first tick of that second sound.
            if (millisUntilFinished / 1000 == alert && !alerted) {
                alerted = true;
                if (prefTone.equals("yes")) {
                    ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
                    tg.startTone(ToneGenerator.TONE_PROP_BEEP);
                    tg.release();
                }
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (prefVibrate.equals("yes")) {
                    long[] pattern = {0, 200, 500};
                    v.vibrate(pattern, -1);
                }
            }

            // From the alert second on, the display gets the alert background until a reset sets
            // it back to transparent. Example with alert 10: from 10999 ms left, the same tick
            // that sounds the alert.
            if (millisUntilFinished / 1000 <= alert) {
                timeDisplay.setBackgroundColor(0x88FF0000);
            }
            // Jam block for the period clock: set while 2 to 30 whole seconds remain (2000 to
            // 30999 ms), cleared above that and below 1 second; between 1000 and 1999 ms it keeps
            // its last value.
            if ((millisUntilFinished / 1000) <= 30 && (whichCounter.equals("J1")) && (millisUntilFinished / 1000) > 1) {
                preventjam = true;
            }
            if ((millisUntilFinished / 1000) > 30 && (whichCounter.equals("J1"))) {
                preventjam = false;
            }
            if ((millisUntilFinished / 1000) < 1 && (whichCounter.equals("J1"))) {
                preventjam = false;
            }
            timeDisplay.setText(Html.fromHtml(formatTime(millisUntilFinished)));
        }
    }

    /**
     * Looks up the file path in the media store's DATA column for a picked image's content URI,
     * reading the first row of the result.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Handles the image picker result: decodes and shows the image and stores its file path for
     * the next getprefs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        String ONE_BG_PATH;
        Log.v(getClass().getName(), "onActivityResult called. requestCode: " + requestCode + "  resultCode: " + resultCode);
        switch (requestCode) {
            case PICK_IMAGE:
                // The file path is stored rather than the content URI, so getprefs can reopen it
                // as a File.
                if (resultCode == RESULT_OK) {
                    Uri imageUri = data.getData();
                    ONE_BG_PATH = getRealPathFromURI(imageUri);
                    Log.v(getClass().getName(), "About to create drawable icon:" + ONE_BG_PATH);

                    Drawable icon = new BitmapDrawable(readBitmap(imageUri));

                    Log.v(getClass().getName(), "Created drawable icon:" + ONE_BG_PATH);
                    mLinearLayout.setBackgroundDrawable(icon);
                    Log.v(getClass().getName(), imageUri.toString() + " ONE_BG_PATH:" + ONE_BG_PATH);
                    myPrefs.edit().putString("ONE_BG_PATH", ONE_BG_PATH).commit();
                }
        }
        if ((requestCode == 0) && (resultCode == RESULT_CANCELED)) {
            finish();
        }
    }

    /**
     * Decodes an image scaled down to about the screen size, or returns null if it cannot be
     * opened, read or decoded within memory.
     */
    public Bitmap readBitmap(Uri selectedImage) {
        Bitmap bm = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        AssetFileDescriptor fileDescriptor = null;
        try {
            fileDescriptor = this.getContentResolver().openAssetFileDescriptor(selectedImage, "r");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {

            // A file that could not be opened leaves nothing to decode, and null is returned.
            if (fileDescriptor != null) try {
                Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                int w = display.getWidth();
                int h = display.getHeight();

                // First pass reads only the width and height into options, without allocating
                // pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);

                // Scale the image down to roughly the screen size
                int hr = (int) Math.ceil(options.outHeight / (float) h);
                int wr = (int) Math.ceil(options.outWidth / (float) w);

                Log.v(getClass().getName(), "w- " + w + "h- " + h + "wr- " + wr + "hr- " + hr
                        + "options.outWidth- " + options.outWidth + "options.outHeight- " + options.outHeight);

                // An image no larger than the screen keeps the default sample size and is decoded
                // at full size.
                if ((hr > 1) || (wr > 1)) {
                    if (hr > wr) {
                        options.inSampleSize = hr;
                    } else {
                        options.inSampleSize = wr;
                    }
                }

                // Second pass decodes the pixels with the chosen sample size.
                options.inJustDecodeBounds = false;
                bm = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);
                fileDescriptor.close();

            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return bm;
    }


    /**
     * Lets pause-all and resume-all be used only while a control button shows the label that they
     * click.
     */
    public void checkpauseall() {
        // Must run after a control's label changes, since the enabled state comes from the labels
        // alone.
        String pauselabel = getResources().getString(R.string.pause);
        String resumelabel = getResources().getString(R.string.resume);
        findViewById(R.id.pauseall).setEnabled(controlj1.getText().toString().equals(pauselabel)
                || controlb1.getText().toString().equals(pauselabel) || controlb2.getText().toString().equals(pauselabel));
        findViewById(R.id.resumeall).setEnabled(controlj1.getText().toString().equals(resumelabel)
                || controlb1.getText().toString().equals(resumelabel) || controlb2.getText().toString().equals(resumelabel));
    }

    /**
     * Short toast on the application context, used for refusals and hints on this screen.
     */
    public void makeToast(String StringToDisplay) {

        //create a Toast object
        Toast toast = Toast.makeText
                (getApplicationContext(), //context
                        StringToDisplay, //text
                        Toast.LENGTH_SHORT);             //duration

        //display the Toast
        toast.show();

    }

    /**
     * Shown by updatePeriodCounter after the last period: Reset all clicks the reset-all button,
     * which asks again before resetting; Overtime jam relabels the period and starts the
     * one-minute overtime interval with statetr 5, which runcontroltr's periodhasfinished check
     * leaves unchanged.
     */
    public void overtime() {
        AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
        alertbox.setTitle(getResources().getText(R.string.boutendtitle));
        alertbox.setMessage(getResources().getText(R.string.whatnow));
        alertbox.setIcon(R.drawable.icon);

        alertbox.setPositiveButton(getResources().getText(R.string.resetall), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface arg0, int arg1) {
                butresetall.performClick();
            }
        });

        alertbox.setNegativeButton(getResources().getText(R.string.overtimejam), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface arg0, int arg1) {
                labelj1.setText(getResources().getText(R.string.overtimejam));
                statetr = 5;
                runcontroltr();
            }
        });

        alertbox.show();
    }

    /**
     * Multiplies one color into the backgrounds of the three control buttons.
     */
    public void changeActionButtonColor(int ButtColor) {
        controlj1.getBackground().setColorFilter(ButtColor, PorterDuff.Mode.MULTIPLY);
        controlb1.getBackground().setColorFilter(ButtColor, PorterDuff.Mode.MULTIPLY);
        controlb2.getBackground().setColorFilter(ButtColor, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Starts the analytics session each time the activity becomes visible; onStop ends it, so the
     * two must stay paired.
     */
    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Moves to the next period: clears the adjustment total and label, then either shows the
     * period label or, past the last period, the bout-end label and the overtime dialog. Example
     * with prefPeriod "2": the call after period 2 sets periodcounter to 3 and opens overtime().
     */
    public void updatePeriodCounter() {
        periodcounter++;

        Adjust.setText("");
        Adjust.setVisibility(View.GONE);
        AdjustCount = 0;

        if (periodcounter <= Integer.parseInt(prefPeriod.trim()))
            labelj1.setText(getResources().getText(R.string.labelperiod) + " " + periodcounter + " "
                    + getResources().getText(R.string.of) + " " + prefPeriod);
        if (periodcounter > Integer.parseInt(prefPeriod.trim())) {
            labelj1.setText(getResources().getText(R.string.boutends));
            overtime();
        }
    }
}
