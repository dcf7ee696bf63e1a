/*
 * Provides the timer's settings screen: onCreate loads string preferences from the private
 * "myPrefs" store into checkboxes, radio buttons and two number displays, and a back press writes
 * the widget states back as strings and closes the screen. While the screen is open, the jam
 * length and time-out values live only in the display text. Four press-and-hold buttons set the
 * shared State field and start mUpdateTask, which calls UpdateBoxes every 100 ms to step one
 * display within its limits. Some options are always disabled, and no sleep is disabled on a fresh
 * install or on an update without the version flag.
 */
package org.dorletra.android.jamtimerfree;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Prefs extends Activity{
	Button prefsave, prefcancel, timerminus, timerplus, TimeOutminus, TimeOutplus;
	TextView jamDisplay, TimeOutDisplay;
	/**
	 * State is shared by the touch listeners and mUpdateTask: 0 means idle, 1 lowers the time-out,
	 * 2 raises it, 3 raises the jam length and 4 lowers it.
	 */
	int length,TimeOut,State=0;
	CheckBox checkback;
	CheckBox checkvibrate;// vibrate option
	CheckBox checktone, checkAIRPLANE,checknosleep; // tone, airplane & no sleep options
	RadioButton rb15,rb20,rb30,rb10,rb3L,rbint15,rbint20,rbint30,rbint10,rbint3, rb2,rb3,rb4,rbAlert5,rbAlert10; // period length & interval options
	SharedPreferences myPrefs;
	/**
	 * Keys into the "myPrefs" store; every value is kept as a string, numbers in decimal and
	 * switches as "yes" or "no".
	 */
	String MY_TIMEOUT ="timeout";
	String MY_JAM ="jam";
	String MY_BACK ="back";
	String MY_PERIODLEN ="periodlen";// period length in seconds
	String MY_PERIOD ="period"; // number of periods by default
	String MY_TONE = "tone";
	String MY_VIBRATE = "vibrate";
	String MY_NOSLEEP = "nosleep";
	String MY_AIRPLANE ="airplane";
	String MY_INTERVAL = "interval";
	String MY_ALERT = "alert";
	String MY_UPDATE1_2_1_3 = "1_2_1_3"; // set on version 4
	/**
	 * Used as the text colour of both number displays.
	 */
	int JamColor=Color.GREEN;
	boolean checkbackvalue,checknosleepvalue,checkvibratevalue,checktonevalue,checkAIRPLANEvalue,checkStartWithTwovalue;
	
	//INITIAL CODE FOR ONCREATE
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prefs);

		Log.i("Pref","Got here - 1");
		// The same store name is reopened in onKeyDown and in the version 4 branch below, so all
		// of them read and write one file.
		myPrefs = getSharedPreferences("myPrefs", MODE_PRIVATE); // get the saved prefs
		
		// Each default applies only when the key is absent, so on first use the time-out is 60,
		// the jam 120, the period length and interval 1800 and the alert 10.
		prefTimeOut=myPrefs.getString(MY_TIMEOUT, "60");
		prefJam=myPrefs.getString(MY_JAM, "120");
		prefBack=myPrefs.getString(MY_BACK, "no");
		prefPeriodLen=myPrefs.getString(MY_PERIODLEN, "1800");
		prefInterval=myPrefs.getString(MY_INTERVAL, "1800");
		prefPeriod=myPrefs.getString(MY_PERIOD, "2");
		prefTone=myPrefs.getString(MY_TONE, "yes");
		prefVibrate=myPrefs.getString(MY_VIBRATE, "no");
		prefNoSleep=myPrefs.getString(MY_NOSLEEP, "no");
		prefAirplane= myPrefs.getString(MY_AIRPLANE, "no");
		prefAlert=myPrefs.getString(MY_ALERT, "10");
		prefUpdate=myPrefs.getString(MY_UPDATE1_2_1_3, "no");
		
		// Integer.parseInt throws NumberFormatException if the stored text is not a whole number;
		// trim only strips surrounding spaces.
		length=Integer.parseInt(prefJam.trim());
		TimeOut=Integer.parseInt(prefTimeOut.trim());
	
		jamDisplay = (TextView) findViewById(R.id.timer);
		TimeOutDisplay = (TextView) findViewById(R.id.warning);
	//PERIOD LENGTHS
		checkback=(CheckBox) findViewById(R.id.checkback);// Allow moving back a period option
		rb15=(RadioButton) findViewById(R.id.period_15);
		rb20=(RadioButton) findViewById(R.id.period_20);//20mins
		rb30=(RadioButton) findViewById(R.id.period_30);//30mins
		rb10=(RadioButton) findViewById(R.id.period_10);//10mins
		rb3L=(RadioButton) findViewById(R.id.period_3);//3mins
		
		rbint15=(RadioButton) findViewById(R.id.periodint_15);
		rbint20=(RadioButton) findViewById(R.id.periodint_20);//20mins
		rbint30=(RadioButton) findViewById(R.id.periodint_30);//30mins
		rbint10=(RadioButton) findViewById(R.id.periodint_10);//10mins
		rbint3=(RadioButton) findViewById(R.id.periodint_3);//3mins
	
	//NUMBER OF PERIODS BUTTONS
		rb2=(RadioButton) findViewById(R.id.periods_2); //2
		rb3=(RadioButton) findViewById(R.id.periods_3); //3
		rb4=(RadioButton) findViewById(R.id.periods_4); //4
	//ALERT OPTIONS			
		rbAlert5=(RadioButton) findViewById(R.id.periodalert_5);
		rbAlert10=(RadioButton) findViewById(R.id.periodalert_10);
	//TONE, VIBRATE & NO SLEEP BUTTONS	
		checktone=(CheckBox) findViewById(R.id.checktone);
		checkvibrate=(CheckBox) findViewById(R.id.checkvibrate);
		checknosleep=(CheckBox) findViewById(R.id.checknosleep);
			
	//NO AIRPLANE BUTTON	
		checkAIRPLANE=(CheckBox) findViewById(R.id.checknoairplane);
		
		// Only the exact string "no" unchecks the box; any other stored value checks it, and the
		// same rule holds for tone, vibrate, no sleep and airplane below.
		if(prefBack.equals("no")){//CHECKBOXES
			checkback.setChecked(false);
		}else{
			checkback.setChecked(true);
		}
		// Seconds map to buttons: "1800" gives 30, "900" 15, "600" 10 and "180" 3, and anything
		// else falls to 20; onKeyDown saves that button as "1200", so an unknown value such as
		// "1500" becomes "1200" after a save.
		if(prefPeriodLen.equals("1800")){//Set RADIOBUTTONS
			rb30.setChecked(true);
		}else if(prefPeriodLen.equals("900")){ 
			rb15.setChecked(true);
		}else if(prefPeriodLen.equals("600")){ 
			rb10.setChecked(true);
			}else if(prefPeriodLen.equals("180")){
				rb3L.setChecked(true);
				}else{
					rb20.setChecked(true);
				}
		if(prefInterval.equals("1800")){//Set RADIOBUTTONS
			rbint30.setChecked(true);
		}else if(prefInterval.equals("900")){ 
			rbint15.setChecked(true);
		}else if(prefInterval.equals("600")){ 
			rbint10.setChecked(true);
			}else if(prefInterval.equals("180")){
				rbint3.setChecked(true);
				}else{
					rbint20.setChecked(true);
				}
		// "2" and "3" pick their buttons and any other value checks rb4, which is saved back as
		// "4".
		if(prefPeriod.equals("2")){//NUMBER OF PERIOD RADIOBUTTINS
			rb2.setChecked(true);
		}else if(prefPeriod.equals("3")){ 
			rb3.setChecked(true);
		}else{ 	
			rb4.setChecked(true);
			}
		// Only "10" selects the 10 option; any other stored value selects the 5 option, even
		// though that button is disabled further down.
		if(prefAlert.equals("10")){ //ALERT
			rbAlert10.setChecked(true);
			}else{
				rbAlert5.setChecked(true);
			}
		if(prefTone.equals("no")){//SOUND ALERT CHECKBOXES
			checktone.setChecked(false);
		}else{
			checktone.setChecked(true);
		}	
		if(prefVibrate.equals("no")){//VIBRATE ALERT CHECKBOXES
			checkvibrate.setChecked(false);
		}else{
			checkvibrate.setChecked(true);
		}
		if(prefNoSleep.equals("no")){//NOSLEEP CHECKBOXES
			checknosleep.setChecked(false);
		}else{
			checknosleep.setChecked(true);
		}
		if(prefAirplane.equals("no")){//AIRPLANE CHECKBOXES
			checkAIRPLANE.setChecked(false);
		}else{
			checkAIRPLANE.setChecked(true);
		}
		//Set DISPLAYCOLORS AND INITIALIZE TIMEOUT
		jamDisplay.setTextColor(JamColor);
		TimeOutDisplay.setTextColor(JamColor);
		// From here the displays hold the working values: UpdateBoxes and onKeyDown parse this
		// text back rather than reading length or TimeOut.
		jamDisplay.setText(String.valueOf(length));
		TimeOutDisplay.setText(String.valueOf(TimeOut));
	
		//BUTTONS
		//TIME OUT	
		    TimeOutminus = (Button) findViewById(R.id.warningminus);
		    TimeOutminus.setOnTouchListener(new View.OnTouchListener() {
		    public boolean onTouch(View v, MotionEvent event) {
		    boolean  result= false;
			// Removing the task before posting keeps a repeated press from queuing a second
			// repeating task. The first step runs 100 ms after the press. Returning true on
			// ACTION_DOWN keeps the matching ACTION_UP coming to this listener, and ACTION_UP or
			// ACTION_CANCEL stops the repeat.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				State=1;
				Log.i("repeatBtn", "MotionEvent.ACTION_DOWN "+ v.getId()+v.getTag());
				mHandler.removeCallbacks(mUpdateTask);
				mHandler.postAtTime(mUpdateTask, SystemClock.uptimeMillis()+100);
		        result = true;
		    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
		    	State=0;
		        mHandler.removeCallbacks(mUpdateTask);
		    }
		        return result;
		    }
		});
		    // Follows the same press-and-hold pattern as the time-out minus button, with State 2
		    // selecting the time-out increase.
		    TimeOutplus= (Button) findViewById(R.id.warningplus);
		    TimeOutplus.setOnTouchListener(new View.OnTouchListener() {
		    public boolean onTouch(View v, MotionEvent event) {
		    boolean  result= false;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				State=2;
				Log.i("repeatBtn", "MotionEvent.ACTION_DOWN "+ v.getId()+v.getTag());
				mHandler.removeCallbacks(mUpdateTask);
				mHandler.postAtTime(mUpdateTask, SystemClock.uptimeMillis()+100);
		        result = true;
		    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
		    	State=0;
		        mHandler.removeCallbacks(mUpdateTask);
		    }
		        return result;
		    }
		});
		
		//JAM LENGTH	    
			    timerplus = (Button) findViewById(R.id.timerplus);
			   // State 3 makes each repeat raise the jam length.
			   timerplus.setOnTouchListener(new View.OnTouchListener() {
			    public boolean onTouch(View v, MotionEvent event) {
			    boolean  result= false;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					State=3;
					Log.i("repeatBtn", "MotionEvent.ACTION_DOWN "+ v.getId()+v.getTag());
					mHandler.removeCallbacks(mUpdateTask);
					mHandler.postAtTime(mUpdateTask, SystemClock.uptimeMillis()+100);
			        result = true;
			    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			    	State=0;
			        mHandler.removeCallbacks(mUpdateTask);
			    }
			        return result;
			    }
			});
			   // State 4 makes each repeat lower the jam length, which can also pull the time-out
			   // down.
			   timerminus = (Button) findViewById(R.id.timerminus);
			   timerminus.setOnTouchListener(new View.OnTouchListener() {
			    public boolean onTouch(View v, MotionEvent event) {
			    boolean  result= false;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					State=4;
					Log.i("repeatBtn", "MotionEvent.ACTION_DOWN "+ v.getId()+v.getTag());
					mHandler.removeCallbacks(mUpdateTask);
					mHandler.postAtTime(mUpdateTask, SystemClock.uptimeMillis()+100);
			        result = true;
			    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			    	State=0;
			        mHandler.removeCallbacks(mUpdateTask);
			    }
			        return result;
			    }
			});
		     
			   
	   		
//DEACTIVATE FEATURES
		//INACTIVATE BACK PERIOD MOVEMENT BOX, AIRPLANE, & 5 MIN QUICK WARNING
			boolean newfresh=false;
			// These three stay disabled on every install, but the checked state loaded above is
			// still written back on save.
			checkback.setEnabled(false); 
			checkAIRPLANE.setEnabled(false); 
			rbAlert5.setEnabled(false); 
		//IF FRESH INSTALL INACTIVATE NOSLEEP
			newfresh= freshinstall();	
		// A fresh install always disables no sleep, whatever the update flag holds, and appends
		// the paid-only note to its label.
		if(newfresh==true){
			checknosleep.setEnabled(false);
			CharSequence nosleepmes=getString(R.string.nosleepdesc)+" (Paid version only.)";	
			checknosleep.setText(nosleepmes); 
		}else{
			Log.d("PREFS","It's an update");
				//IF VERSION NUMBER 4 THEN SET UPDATE PREF TO YES
				int versionNumber = 0;
				// If the package lookup fails, versionNumber stays 0 and the code takes the flag
				// check branch.
				try {
				    PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				    versionNumber = packageInfo.versionCode;
				} catch (PackageManager.NameNotFoundException e) {
				    e.printStackTrace();			    
				}
				// At version code 4 the flag is committed as "yes" and no sleep is left enabled,
				// so a later version that opens this screen finds "yes" and keeps it enabled too.
				if(versionNumber==4){
					Log.d("PREFS","It's version 4, so SET flag");
					 // set update flag to yes
					myPrefs = getSharedPreferences("myPrefs", MODE_PRIVATE);   
	        		SharedPreferences.Editor prefsEditor = myPrefs.edit();
	        		prefsEditor.putString(MY_UPDATE1_2_1_3, "yes");
	     			prefsEditor.commit();
				}else{
						//IF VERSION NUMBER NOT 4 CHECK UPDATE PREF, IF NO INACTIVATE
					Log.d("PREFS","It's not version 4, so CHECK flag");
		            // prefUpdate was read at the start of onCreate; the default "no" disables no
		            // sleep for updates that never stored the flag.
		            if(prefUpdate.equals("no")){
		            	// INACTIVATE NO SLEEP CHECKBOX
		            	Log.d("PREFS","No flag found");
		            	checknosleep.setEnabled(false);
			            	CharSequence nosleepmes=getString(R.string.nosleepdesc)+" (Paid version only.)";	
			            	checknosleep.setText(nosleepmes); 
					}
				}
			}
			}
	
//UPDATE VALUES TO STORAGE ON BACK BUTTON PRESS
	public boolean onKeyDown(int keyCode, KeyEvent event) // for back button
	{
		
		// Returning true tells the framework the back press was handled here.
		boolean result= true;
		// Only the first back event is handled, not its repeats while the key is held; every other
		// key goes to the default handling.
		if (keyCode==KeyEvent.KEYCODE_BACK&&event.getRepeatCount()==0)
		{
	//SAVE VALUES ON BACK BUTTON PRESS
		myPrefs = getSharedPreferences("myPrefs", MODE_PRIVATE);   
		SharedPreferences.Editor prefsEditor = myPrefs.edit();
		// The display text is stored as it stands, so the saved numbers are whatever the repeat
		// buttons left on screen.
		prefsEditor.putString(MY_TIMEOUT, TimeOutDisplay.getText().toString().trim());
		prefsEditor.putString(MY_JAM, jamDisplay.getText().toString().trim());
		Log.v("j1j2: ","save: "+checkback.isChecked());
		if(checkback.isChecked()){
    		prefsEditor.putString(MY_BACK, "yes");
    	}else{
    		prefsEditor.putString(MY_BACK, "no");
    	}
    	if(checktone.isChecked()){
    		prefsEditor.putString(MY_TONE, "yes");
    	}else{
    		prefsEditor.putString(MY_TONE, "no");
    	}
    	if(checkvibrate.isChecked()){
    		prefsEditor.putString(MY_VIBRATE, "yes");
    	}else{
    		prefsEditor.putString(MY_VIBRATE, "no");
    	}

		// The checked buttons are turned back into seconds, mirroring the mapping in onCreate; a
		// 20 minute choice, or no choice at all, saves "1200".
		if(rb15.isChecked()){
    		prefsEditor.putString(MY_PERIODLEN, "900");
    	}else if(rb30.isChecked()){
    		prefsEditor.putString(MY_PERIODLEN, "1800");
    	}else if(rb10.isChecked()){
    		prefsEditor.putString(MY_PERIODLEN, "600");
    	}else if(rb3L.isChecked()){
    		prefsEditor.putString(MY_PERIODLEN, "180");
    	}else{
    		prefsEditor.putString(MY_PERIODLEN, "1200");
    	}
		if(rbint15.isChecked()){
    		prefsEditor.putString(MY_INTERVAL, "900");
    	}else if(rbint30.isChecked()){
    		prefsEditor.putString(MY_INTERVAL, "1800");
    	}else if(rbint10.isChecked()){
    		prefsEditor.putString(MY_INTERVAL, "600");
    	}else if(rbint3.isChecked()){
    		prefsEditor.putString(MY_INTERVAL, "180");
    	}else{
    		prefsEditor.putString(MY_INTERVAL, "1200");
    	}
    	
	    if(rb2.isChecked()){
    		prefsEditor.putString(MY_PERIOD, "2");
    	}else if(rb3.isChecked()){
    		prefsEditor.putString(MY_PERIOD, "3");
    	}else{
    		prefsEditor.putString(MY_PERIOD, "4");
    	}
    	if(checknosleep.isChecked()){
    		prefsEditor.putString(MY_NOSLEEP, "yes");
    	}else{
    		prefsEditor.putString(MY_NOSLEEP, "no");
    	}
    	if(checkAIRPLANE.isChecked()){
    		prefsEditor.putString(MY_AIRPLANE, "yes");
    	}else{
    		prefsEditor.putString(MY_AIRPLANE, "no");
    	}
		if(rbAlert5.isChecked()){
    		prefsEditor.putString(MY_ALERT, "5");
    	}else{
    		prefsEditor.putString(MY_ALERT, "10");
    	}
		
		// commit writes synchronously before the toast and finish, so the next screen to open the
		// store sees the new values.
		prefsEditor.commit();
		
		Toast.makeText(Prefs.this, getResources().getString(R.string.changes_saved), Toast.LENGTH_SHORT).show();
		
		finish();
		}else{
		result = super.onKeyDown(keyCode, event);}
		return result;
	}
	
	/**
	 * Reports a fresh install when the package's last update time is not later than its first
	 * install time.
	 */
	Boolean freshinstall() {
		
		
		PackageManager manager = getPackageManager();
		PackageInfo info = null;
		try {
		    info = manager.getPackageInfo(
		        getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		    e.printStackTrace();
		}
		 
		SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		 
		// The formatted dates are only logged; the decision below compares the raw millisecond
		// values.
		String installDate = s.format(new Date(info.firstInstallTime));
		Log.d("TEST", "Installed: " + installDate);
		
		String updateDate = s.format(new Date(info.lastUpdateTime));
		Log.d("TEST", "Updated: " + updateDate);
		 
		// An install that was never updated keeps both times equal, so 1000 and 1000 give true,
		// while 1000 and 5000 give false.
		if (info.lastUpdateTime > info.firstInstallTime) {
		    Log.d("TEST", "This is an update");
		    return false;
		} else {
		    Log.d("TEST", "This is a fresh install");
		    return true;
		}
	}
	
	/**
	 * These bodies are empty; the stepping is done by the touch listeners and UpdateBoxes.
	 */
	public void warningplus(View view){
	}
	public void warningminus(View view){
	}
	
		
	public void timerplus(View view){
	}
	
	public void timerminus(View view){
      }
// SUPPORT VARIABLES
	String prefPeriodLen;// period length in seconds
	String prefPeriod; // number of periods by default
	String prefJam;
	String prefTimeOut;
	String prefBack;
	String prefTone;
	String prefVibrate;
	String prefInterval;
	String prefAirplane;
	String prefNoSleep;
	String prefAlert;
	String prefUpdate;
// HANLDERS FOR REPEATING BUTTONS IN MENU FOR TIME OVERAGE LIMIT
	private Handler mHandler = new Handler();
	/**
	 * Each run applies one step for the current State and then schedules itself 100 ms later.
	 */
	private Runnable mUpdateTask = new Runnable() {
	  public void run() {
	    Log.i("repeatBtn", "repeat click. State: " + State);
	    UpdateBoxes(State);
	    // Because the repost comes after UpdateBoxes, the loop keeps going until a listener's
	    // ACTION_UP or ACTION_CANCEL removes it; a run with State 0 changes nothing.
	    mHandler.postAtTime(this, SystemClock.uptimeMillis() + 100);
	  }
	};
//UPDATE DISPLAY BOX ON REPEATING BUTTON CALL
	public void UpdateBoxes(int Status){
	// Each case parses the current display text, checks its limit, and either steps by one or
	// shows the limit toast and sets State to 0.
	switch(Status){
		case 0:
			//NO ACTION BUTTONS INACTIVE
			break;
		case 1:
   		    //Decresed TimeOut Length 
			int TimeOutLen=Integer.parseInt(TimeOutDisplay.getText().toString().trim());
   	    	// The time-out never goes below 5: at 6 it steps to 5, and at 5 the limit is reported.
   	    	if(TimeOutLen<=5){
   	    		Toast.makeText(Prefs.this, getResources().getString(R.string.limit_reached),
   		    	Toast.LENGTH_SHORT).show();
   		    	State=0;
   	   			mHandler.removeCallbacks(mUpdateTask);	    	    	    
   	   		}else{
   				TimeOutLen--;
   				TimeOutDisplay.setText(String.valueOf(TimeOutLen));
   		    	
   		    }
				break;
		case 2:
   		    //Incresed TimeOut Length 
			int TimeOutLen2=Integer.parseInt(TimeOutDisplay.getText().toString().trim());
			int jamLen2=Integer.parseInt(jamDisplay.getText().toString().trim());
   	    	// The time-out may rise until it equals the jam length: with a jam of 120, a time-out
   	    	// of 119 steps to 120, and the next step stops because 120 > 119.
   	    	if(TimeOutLen2>jamLen2-1){
   	    		Toast.makeText(Prefs.this, getResources().getString(R.string.limit_reached),
   		    	Toast.LENGTH_SHORT).show();
   		    	State=0;
   	   			mHandler.removeCallbacks(mUpdateTask);	    	    	    
   	   		}else{
   				TimeOutLen2++;
   				TimeOutDisplay.setText(String.valueOf(TimeOutLen2));
   		    	
   		    }
				break;
		    	case 3:
		    		// Incremented Jam Length 
			    	int jamLen=Integer.parseInt(jamDisplay.getText().toString().trim());
			    	// The check only stops values above 120, so 120 still steps to 121 and the
			    	// next step at 121 reports the limit.
			    	if (jamLen>120){
			    		 Toast.makeText(Prefs.this, getResources().getString(R.string.limit_reached),
			    		    Toast.LENGTH_SHORT).show();
			    		 State=0;
			    	   		mHandler.removeCallbacks(mUpdateTask);	    	    	    
			   		}else{
						jamLen++;
						jamDisplay.setText(String.valueOf(jamLen));
				    	
				    }
				
				break;
		    	case 4:
		    		// Decremented Jam Length    
					int jamLen1=Integer.parseInt(jamDisplay.getText().toString().trim());
			    	// The jam length stops at 5, like the time-out.
			    	if(jamLen1<=5){
			    		 Toast.makeText(Prefs.this, getResources().getString(R.string.limit_reached),
			     		    Toast.LENGTH_SHORT).show();
			    		 State=0;
			    	    	mHandler.removeCallbacks(mUpdateTask);	    	    	    
			    	}else{ 
						jamLen1--;
				    	jamDisplay.setText(String.valueOf(jamLen1));
				    	int TimeOutLen1=Integer.parseInt(TimeOutDisplay.getText().toString().trim());
				    	// Keeps the time-out no larger than the jam: a jam of 60 with a time-out
				    	// of 60 steps to 59, and the time-out follows to 59.
				    	if(jamLen1<TimeOutLen1){
				    		TimeOutDisplay.setText(String.valueOf(jamLen1));
				    	}
				    }
				
				break;
				}
	}
}
