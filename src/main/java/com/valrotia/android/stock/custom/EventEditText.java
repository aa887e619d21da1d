/*
 * Reports the Back key that closes the soft keyboard to a registered listener, passing the view
 * and its current text. The key then still goes to the normal pre-IME handling, so the keyboard
 * closes as usual.
 */
package com.valrotia.android.stock.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * An EditText that tells its listener when the Back key closes the soft keyboard, with the text
 * typed so far.
 */
public class EventEditText extends EditText {
	public interface ImeBackListener {
		public void onImeBack(EventEditText text, String value);
	}

	private ImeBackListener imeBackListener;

	public EventEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnImeBackListener(ImeBackListener listener) {
		this.imeBackListener = listener;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Only the key-up of Back fires, so one press calls the listener once, not for both down
		// and up.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && imeBackListener != null)
			imeBackListener.onImeBack(this, getText().toString());
		return super.onKeyPreIme(keyCode, event);
	}
}
