/*
 * When the user acknowledges the over-length alert, closes that alert and hides the soft keyboard
 * from the name field. It then reopens the name dialog for the same rank and limit flag,
 * pre-filled with the rejected text.
 */
package com.valrotia.android.stock.custom;

import android.content.Context;
import android.content.DialogInterface;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;

class TooLongNameListener implements DialogInterface.OnClickListener {
	
	final NameConfirmListener owner;
	final String name;
	
	TooLongNameListener(NameConfirmListener owner, String name) {
		this.owner = owner;
		this.name = name;
	}
	
	public void onClick(DialogInterface dialog, int which) {			           
		dialog.dismiss();

		InputMethodManager inputManager = (InputMethodManager) owner.menu.context.getSystemService(Context.INPUT_METHOD_SERVICE); 
		IBinder token = owner.nameInput.getWindowToken();
		inputManager.hideSoftInputFromWindow(token, 0);

		owner.menu.showNameDialog (owner.rank, owner.checkLimit, name);
	}
}
