/*
 * Validates the name typed into the watchlist name dialog when its OK button is pressed. Checks
 * run in order: blank, longer than 20 characters, a character other than a letter, digit, space,
 * underscore or hyphen, and then a clash with an existing label. The first failure shows an alert
 * whose OK handler reopens the name dialog, or the menu for a clash. A name that passes every
 * check goes to the menu's listener with the rank and limit flag, and the keyboard is hidden. The
 * fields are read by those follow-up handlers.
 */
package com.valrotia.android.stock.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.valrotia.android.stock.model.RankedItem;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.regex.Pattern;

class NameConfirmListener implements DialogInterface.OnClickListener {
	
	final WatchlistMenu menu;
	final EditText nameInput;
	final String rank;
	/**
	 * Passed to onNameSaved as its third argument and back into showNameDialog on retry, where
	 * true turns on the maximum-count check.
	 */
	final boolean checkLimit;
	
	NameConfirmListener(WatchlistMenu menu, EditText nameInput, String rank, boolean checkLimit) {
		this.menu = menu;
		this.nameInput = nameInput;
		this.rank = rank;
		this.checkLimit = checkLimit;
	}
	
	public void onClick(DialogInterface dialog, int which) {			           
		// Because of trimming, input of only spaces counts as blank, and surrounding spaces never
		// count toward the 20-character limit.
		final String name = nameInput.getText().toString().trim();

		if (name.length() == 0) {
			AlertDialog alert = new AlertDialog.Builder(menu.context)
			.setTitle(menu.context.getResources().getString(R.string.watchlist_err_invalid_title))
			.setMessage(menu.context.getResources().getString(R.string.watchlist_err_name_blank))
			.setPositiveButton(menu.context.getResources().getString(R.string.dialog_button_ok), 
					new BlankNameListener(this, name)
			).create();

			if (!((Activity)menu.context).isFinishing()) {
				alert.show();
			}
		}
		else if (name.length() > 20) {
			AlertDialog alert = new AlertDialog.Builder(menu.context)
			.setTitle(menu.context.getResources().getString(R.string.watchlist_err_invalid_title))
			.setMessage(menu.context.getResources().getString(R.string.watchlist_err_exceed))
			.setPositiveButton(menu.context.getResources().getString(R.string.dialog_button_ok), 
					new TooLongNameListener(this, name)
			).create();

			if (!((Activity)menu.context).isFinishing()) {
				alert.show();
			}
		}
		else if (Pattern.compile("[^a-z0-9 _-]", Pattern.CASE_INSENSITIVE).matcher(name).find()) {
			AlertDialog alert = new AlertDialog.Builder(menu.context)
			.setTitle(menu.context.getResources().getString(R.string.watchlist_err_invalid_title))
			.setMessage(menu.context.getResources().getString(R.string.watchlist_err_invalid_char))
			.setPositiveButton(menu.context.getResources().getString(R.string.dialog_button_ok), 
					new InvalidNameListener(this, name)
			).create();

			if (!((Activity)menu.context).isFinishing()) {
				alert.show();
			}
		}
		else {							
			boolean duplicate = false;
			for (RankedItem item : menu.items) {
				// Also compares against the label with underscores turned into spaces, so the
				// input "my list" clashes with the label "My_List".
				if (name.equalsIgnoreCase(item.getLabel()) || name.equalsIgnoreCase(item.getLabel().replaceAll("_", " "))) {
					duplicate = true;
					break;
				}
			}

			if (duplicate) {
				String msg = menu.context.getResources().getString(R.string.watchlist_err_duplicate_msg);
				// The listener is told before the alert is built, so it hears of the cancelled
				// edit even if the activity is finishing and the alert is never shown.
				menu.listener.onEditCancelled(nameInput);

				AlertDialog alert = new AlertDialog.Builder(menu.context)
				.setTitle(menu.context.getResources().getString(R.string.watchlist_err_duplicate_title))
				.setMessage(msg.replace("[PARAM]", name))
				.setPositiveButton(menu.context.getResources().getString(R.string.dialog_button_ok), 
						new DuplicateNameListener(this)
				).create();

				if (!((Activity)menu.context).isFinishing()) {
					alert.show();
				}
			}
			else {
				menu.listener.onNameSaved(name, rank, checkLimit);

				InputMethodManager inputManager = (InputMethodManager) menu.context.getSystemService(Context.INPUT_METHOD_SERVICE); 
				IBinder token = nameInput.getWindowToken();
				inputManager.hideSoftInputFromWindow(token, 0);
			}
		}
	}
}
