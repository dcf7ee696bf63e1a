package org.dorletra.android.jamtimerfree;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.List;

/**
 * Opens the configured Facebook page, preferring the native app and falling back to the browser
 * page when no app can take the app URL.
 */
public class Facebook {
	// LOCAL VARIABLES
	private Context parent = null; // Parent context of the facebook class

	// CONSTRUCTOR:
	/*
	 * Used for any configuration required for Facebook <parameter> _parent -
	 * Parent MainMenu context </parameter>
	 */
	public Facebook(Context _parent) {
		parent = _parent; // Assign the parent context
	}

	/*
	 * Calls the Facebook functionality Tries to use the native app before
	 * opting for the browser <Return> Always false </Return>
	 */
	public boolean callFacebook() {
		boolean result = false; // Holds the result of the call
		String urlFb = parent.getResources().getString(R.string.FBAppURL); // URL to the welcome page
		Intent intent = new Intent(Intent.ACTION_VIEW); // Used to execute the
														// FB call
		intent.setData(Uri.parse(urlFb));
		// Ends as "FBApp" or "Web" depending on which URL was launched, and is recorded under
		// "Method".
		String method = "FBApp"; // Holds the connection method (web or app)

		// Check if the app is installed
		List<ResolveInfo> list = parent.getPackageManager().
				queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		// Check if the count of responses is zero (app is not installed)
		if (list.size() == 0) {
			// Get the not-found URL from the array of strings
			urlFb = parent.getResources().getString(R.string.FBNoAppURL);
			intent.setData(Uri.parse(urlFb));
			method = "Web"; // Set the connection method
		}

		// Call Facebook:
		parent.startActivity(intent);

		// Record the connection method:
		HashMap<String, String> eventParams = new
			HashMap<String, String>();
		eventParams.put("Method", method);
		FlurryAgent.onEvent("Facebook selected", eventParams);

		return result; // Return result
	}
}
