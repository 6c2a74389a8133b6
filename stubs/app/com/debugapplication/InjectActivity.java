// Stand-in for the debug overlay library, which no registry serves: it holds the activity it is
// handed and logs the set-up calls; it adds no overlay.
package com.debugapplication;

import android.app.Activity;
import android.util.Log;

public class InjectActivity {

	private static final InjectActivity instance = new InjectActivity();
	private Activity activity;

	public static InjectActivity getInstance() {
		return instance;
	}

	public InjectActivity setActivity(Activity activity) {
		this.activity = activity;
		return this;
	}

	public InjectActivity init() {
		return this;
	}

	public void initView() {
		Log.d("InjectActivity", "initView " + activity.getLocalClassName());
	}
}
