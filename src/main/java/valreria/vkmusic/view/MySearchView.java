/*
 * A LinearLayout that builds its own single-line EditAutoFocus and forwards the full text to one
 * listener after each edit. Only afterTextChanged is used, so the listener gets the finished text,
 * including an empty string when the box is cleared.
 */
package valreria.vkmusic.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Search box: an EditAutoFocus that reports its whole text at every change.
 */
public class MySearchView extends LinearLayout {

	public interface onTextChangeListener {
		void textChanged(String text);
	}

	private onTextChangeListener listener;

	public MySearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		EditAutoFocus edit = new EditAutoFocus(context);
		edit.setSingleLine(true);
		edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				// With no listener set, edits are simply not reported.
				if (listener != null)
					listener.textChanged(s.toString());
			}
		});
		addView(edit, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setListener(onTextChangeListener listener) {
		this.listener = listener;
	}
}
