// Stand-in for the debug overlay library, which no registry serves: it shows no float and logs
// the call.
package com.debugapplication;

import android.util.Log;

public class DebugUtil {

	public static void sendDelayFloatMessage() {
		Log.d("DebugUtil", "sendDelayFloatMessage");
	}
}
