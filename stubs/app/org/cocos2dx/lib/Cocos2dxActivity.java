// Stand-in for the Cocos2d-x engine's activity, which this project does not hold: a plain Activity
// with the one engine member that mimikaki calls.
package org.cocos2dx.lib;

import android.app.Activity;
import android.util.Log;

public class Cocos2dxActivity extends Activity {

	protected void onCreateView() {
		Log.d("Cocos2dxActivity", "onCreateView");
	}
}
