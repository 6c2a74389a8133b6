// Stand-in for the App C ad SDK, which no registry serves: it opens no page and logs each call.
package net.app_c.cloud.sdk;

import android.app.Activity;
import android.util.Log;

public class AppCCloud {

	public final Ad Ad = new Ad();
	private final Activity activity;

	public AppCCloud(Activity activity) {
		this.activity = activity;
	}

	public AppCCloud start() {
		Log.d("AppCCloud", "start " + activity.getLocalClassName());
		return this;
	}

	public void finish() {
		Log.d("AppCCloud", "finish " + activity.getLocalClassName());
	}

	public class Ad {
		public void callWebActivity() {
			Log.d("AppCCloud", "callWebActivity " + activity.getLocalClassName());
		}
	}
}
