/*
 * When the user acknowledges the duplicate-name alert, reopens the watchlist menu at its stored
 * anchor with the stored selection, then closes the alert and hides the soft keyboard from the
 * name field. The name dialog is not reopened.
 */
package com.valrotia.android.stock.custom;

import android.content.Context;
import android.content.DialogInterface;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;

class DuplicateNameListener implements DialogInterface.OnClickListener {
	
	final NameConfirmListener owner;
	
	DuplicateNameListener(NameConfirmListener owner) {
		this.owner = owner;
	}
	
	public void onClick(DialogInterface dialog, int which) {			           
		owner.menu.show(owner.menu.anchorView, owner.menu.selectedItem);
		dialog.dismiss();

		InputMethodManager inputManager = (InputMethodManager) owner.menu.context.getSystemService(Context.INPUT_METHOD_SERVICE); 
		IBinder token = owner.nameInput.getWindowToken();
		inputManager.hideSoftInputFromWindow(token, 0);
	}
}
