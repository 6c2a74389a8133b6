// Stand-in for the i-mobile ad SDK, which no registry serves: it shows no ad and logs each call
// with what it was handed.
package jp.co.imobile.sdkads.android;

import android.app.Activity;
import android.util.Log;

public class ImobileSdkAd {

	public static void registerSpotFullScreen(Activity activity, String publisherId, String mediaId, String spotId) {
		Log.d("ImobileSdkAd", "registerSpotFullScreen " + publisherId + " " + mediaId + " " + spotId);
	}

	public static void start(String spotId) {
		Log.d("ImobileSdkAd", "start " + spotId);
	}

	public static void showAd(Activity activity, String spotId) {
		Log.d("ImobileSdkAd", "showAd " + spotId);
	}

	public static void activityDestory() {
		Log.d("ImobileSdkAd", "activityDestory");
	}
}
