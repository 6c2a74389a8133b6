// Stand-in for the MRD icon-ad SDK's cell, which no registry serves: a plain view that the layout
// fills with a solid placeholder colour; it logs the loader it is added to.
package jp.maru.mrd;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class IconCell extends View {

	public IconCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addToIconLoader(IconLoader<?> loader) {
		Log.d("IconCell", "addToIconLoader " + loader);
	}
}
