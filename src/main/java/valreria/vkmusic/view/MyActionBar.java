/*
 * A FrameLayout that holds one child at a time: the bar view of whichever fragment is shown.
 */
package valreria.vkmusic.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Top bar of the main screen. Each fragment hands it its own bar view.
 */
public class MyActionBar extends FrameLayout {

	public MyActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Replaces whatever the bar showed. The view is in the window when this returns, so its
	 * children can be found through the activity at once.
	 */
	public void setViewContext(View view) {
		// Clearing first keeps only the newest fragment's bar; without it, bars would stack on top
		// of each other.
		removeAllViews();
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
}
