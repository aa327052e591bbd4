/*
 * Shows the soft keyboard whenever this text field gains focus and hides it when focus is lost,
 * while still passing each focus change to the caller's listener. A private listener is installed
 * at construction, and the public setter only stores the caller's listener, which the private one
 * calls first. Pressing back clears focus and hands it to the parent, which then runs the hiding
 * path.
 */
package valreria.vkmusic.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class EditAutoFocus extends EditText {

	private OnFocusChangeListener focusChangeListener;

	public EditAutoFocus(Context context) {
		super(context);
		init();
	}

	public EditAutoFocus(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public EditAutoFocus(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Registers through super because this class's own setter only records a listener and would
	 * not install it.
	 */
	private void init() {
		super.setOnFocusChangeListener(realListener);
	}

	private OnFocusChangeListener realListener = new OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {

			if (focusChangeListener != null)
				focusChangeListener.onFocusChange(v, hasFocus);

			if (hasFocus) {

				// The keyboard is requested after a 200 ms delay and only as an implicit request.
				postDelayed(new Runnable() {
					@Override
					public void run() {
						InputMethodManager imm = (InputMethodManager) getContext()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(EditAutoFocus.this,
								InputMethodManager.SHOW_IMPLICIT);
					}
				}, 200);

			} else {

				post(new Runnable() {
					@Override
					public void run() {
						InputMethodManager imm = (InputMethodManager) getContext()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getApplicationWindowToken(), 0);
					}
				});

			}
		}
	};

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {

		boolean res = super.dispatchKeyEventPreIme(event);

		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			clearFocus();
			((ViewGroup) getParent()).requestFocus();
		}

		return res;
	}

	@Override
	public void setOnFocusChangeListener(OnFocusChangeListener l) {
		this.focusChangeListener = l;
	}

}
