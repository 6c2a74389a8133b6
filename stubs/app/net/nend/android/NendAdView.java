// Stand-in for nend's banner view, which no registry serves: in place of the ad it shows a solid
// banner-sized placeholder, and logs what it was handed.
package net.nend.android;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

public class NendAdView extends RelativeLayout {

	public NendAdView(Context context, int spotId, String apiKey) {
		super(context);
		Log.d("NendAdView", "spotId " + spotId + " apiKey " + apiKey);
		float density = getResources().getDisplayMetrics().density;
		View banner = new View(context);
		banner.setBackgroundColor(0xFF43A047);
		addView(banner, new LayoutParams((int) (320 * density), (int) (50 * density)));
	}
}
