// Stand-in for the MRD icon-ad SDK's loader, which no registry serves: it loads no ads and logs
// each call with what it was handed.
package jp.maru.mrd;

import android.content.Context;
import android.util.Log;

public class IconLoader<T> {

	private final String mediaCode;

	public IconLoader(String mediaCode, Context context) {
		this.mediaCode = mediaCode;
	}

	public void setRefreshInterval(int seconds) {
		Log.d("IconLoader", mediaCode + " setRefreshInterval " + seconds);
	}

	public void startLoading() {
		Log.d("IconLoader", mediaCode + " startLoading");
	}

	public void stopLoading() {
		Log.d("IconLoader", mediaCode + " stopLoading");
	}

	@Override
	public String toString() {
		return "IconLoader " + mediaCode;
	}
}
