/*
 * Shows the user's watchlists in a bottom popup and handles select, create, rename and delete.
 * show builds the popup fresh for each opening, fills a table with one row per item whose row id
 * is its index, and posts a scroll to the current selection. Tapping a row moves the dark
 * highlight, reports the choice, and may close the popup; a long press offers rename or delete.
 * Naming goes through showNameDialog, whose OK button hands validation to NameConfirmListener and
 * whose cancel button reopens the menu. dismiss drops the popup, and setItems is refused while the
 * menu counts as showing.
 */
package com.valrotia.android.stock.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.IBinder;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.model.RankedItem;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.ArrayList;
import java.util.List;

public class WatchlistMenu  {
	/**
	 * Package-visible, like listener, items, selectedItem and anchorView, because the name-dialog
	 * listeners read them.
	 */
	Context context;
	private LayoutInflater inflater;
	WatchlistMenuListener listener;
	List<RankedItem> items;
	RankedItem selectedItem;
	private boolean menuShowing;
	private boolean dismissOnSelect;
	/**
	 * Index of the highlighted table row; it starts at 0 and is used to clear the previous
	 * highlight on the next tap.
	 */
	private int selectedIndex;	
	private PopupWindow popupWindow;
	private View menuView;
	View anchorView;
	
	public interface WatchlistMenuListener {
		void onItemSelected (RankedItem item);
		void onEditCancelled (EditText nameInput);
		void onNameSaved (String name, String id, boolean newFlag);
		void onDeleteRequested (String id);
		void onAddRequested();
	}

	public WatchlistMenu(Context context, WatchlistMenuListener listener, LayoutInflater inflater) {
		this.listener = listener;
		this.items = new ArrayList<RankedItem>();
		this.context = context;
		this.inflater = inflater;
	}
	
	private void populateTable () {

		final TableLayout table = (TableLayout) menuView.findViewById(R.id.watchlistTable);
		table.removeAllViews();
		int ctr = 0;
		
		for (RankedItem item : items) {
			TableRow row = new TableRow(this.context); 
			// The id serves both as the item's index into items and as the row's index in the
			// table; the click handlers depend on the two matching.
			row.setId(ctr);
			row.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			row.setWeightSum(1);

			final TextView label = (TextView) inflater.inflate(R.layout.sector_list_item, null);
			label.setText (item.getLabel());

			row.addView(label);
			row.setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {																		
							// Clears the old row's highlight by position before the tapped row is
							// marked.
							TableRow prevRow = (TableRow) table.getChildAt (selectedIndex);
							TextView prevLabel = (TextView) prevRow.findViewById (R.id.sectorLabel);
							prevLabel.setBackgroundDrawable (null);
							prevRow.setBackgroundDrawable (null);
							prevLabel.setTextColor(Color.BLACK);
							
							selectedItem = items.get (row.getId());
							selectedIndex = row.getId();
							
							label.setBackgroundColor (Color.DKGRAY);
							row.setBackgroundColor (Color.DKGRAY);
							label.setTextColor (Color.WHITE);
							listener.onItemSelected(selectedItem);
							
							if (dismissOnSelect) {
								dismiss();
							}
						}
					}
			);
			
			row.setOnLongClickListener(
					new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							try {
								// This local array is also named items and shadows the field, so
								// the item lookup goes through WatchlistMenu.this.
								CharSequence[] items = {
										context.getResources().getString(R.string.watchlist_rename),
										context.getResources().getString(R.string.watchlist_delete)
								};

								RankedItem target = (RankedItem) WatchlistMenu.this.items.get(row.getId());
								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								builder.setTitle(context.getResources().getString(R.string.watchlist_action) + " " + target.getLabel());
								builder.setItems(items, new DialogInterface.OnClickListener() {
									public void onClick (DialogInterface dialog, int which) {
										if (which == 0) {
											// Rename
											showNameDialog(target.getRank(), false, target.getLabel());
										}
										else if (which == 1) {
											// Delete
											dismiss();
											listener.onDeleteRequested(target.getRank());
										}
									}
								});

								AlertDialog alert = builder.create();
								if (!((Activity)context).isFinishing()) {
									alert.show();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

							return true;
						}
					}
			);

			table.addView (row, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			ctr++;
		}

	}

	final void showNameDialog (final String rank, final boolean newFlag, String label) {

		try {
			// The limit applies only to new entries and only when a maximum is configured; with a
			// maximum of 10 and 10 items, adding is refused.
			if (newFlag && BrokerConfig.tradeOptions.hasMaxNoOfWatchlist() & items.size() >= BrokerConfig.tradeOptions.getMaxNoOfWatchlist()) {
				// Exceed max size
				AlertDialog alert = new AlertDialog.Builder(context)
						.setTitle(context.getResources().getString(R.string.watchlist_err_max_title))
						.setMessage(context.getResources().getString(R.string.watchlist_err_max_msg))
						.setPositiveButton(context.getResources().getString(R.string.dialog_button_ok), 
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {			           
								dialog.dismiss();
							}
						}
						).create();

				if (!((Activity)context).isFinishing()) {
					alert.show();
				}
			}
			else {
				final EditText nameInput = new EditText (context);
				nameInput.setText (label);

				AlertDialog builder = new AlertDialog.Builder(context)
						.setTitle(context.getResources().getString(R.string.watchlist_err_name_title))
						.setMessage(context.getResources().getString(R.string.watchlist_err_name_msg))
						.setView(nameInput)
						.setPositiveButton(context.getResources().getString(R.string.dialog_button_ok), new NameConfirmListener(this, nameInput, rank, newFlag)
						).setNegativeButton(context.getResources().getString(R.string.dialog_button_cancel), 
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {			           
								// Cancel reports the input to the listener, reopens the menu with
								// the old selection, and then hides the keyboard.
								listener.onEditCancelled(nameInput);
								show(anchorView, selectedItem);
								dialog.dismiss();

								InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE); 
								IBinder token = nameInput.getWindowToken();
								inputManager.hideSoftInputFromWindow(token, 0);

							}
						}
						).create();

				if (!((Activity)context).isFinishing()) {
					builder.show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showNewDialog(String rank, boolean newFlag) {
		showNameDialog(rank, newFlag, "");
	}
	
	public synchronized void dismiss() {
		try {
			// Cleared before the window check so isShowing reports false even when no popup
			// exists; nulling the window below lets the next show build a fresh one.
			menuShowing = false;
			if (popupWindow != null && popupWindow.isShowing()) {
				popupWindow.dismiss();
				popupWindow = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isShowing() {
		return menuShowing;
	}

	public void scrollToSelected() {
		ScrollView scrollView = (ScrollView) menuView.findViewById(R.id.watchlistScroll);
		// ctr ends as the 1-based position of the item whose rank matches the selection.
		int ctr = 1;
		for (RankedItem item : items) {
			if (item.getRank().equals(selectedItem.getRank())) {
				break;
			}
			else {
				ctr++;
			}
		}

		// Scrolls to ctr*35 minus 80 when that is positive: the 4th item gives 60, while the 1st
		// and 2nd give -45 and -10 and leave the view at the top.
		if ((ctr * 35) - 80 > 0) {
			scrollView.scrollTo(0, (ctr * 35) - 80);
		}

		TableLayout table = (TableLayout) menuView.findViewById(R.id.watchlistTable);
		TableRow row = (TableRow) table.getChildAt (ctr - 1);
		TextView label = (TextView) row.getChildAt(0);
		label.setBackgroundColor (Color.DKGRAY);
		row.setBackgroundColor (Color.DKGRAY);
		label.setTextColor (Color.WHITE);
		// Keeps the tap handler's record of the highlighted row in line with the row marked here.
		selectedIndex = ctr - 1;
	}

	public void setDismissOnSelect(boolean dismissOnSelect) {
		this.dismissOnSelect = dismissOnSelect;
	}

	public synchronized void setItems(List<RankedItem> items) throws Exception {
		if (menuShowing) {
			throw new Exception ("Menu list may not be modified while menu is displayed.");
		}		

		this.items = items;
	}
	
	public synchronized void show(View anchor, RankedItem selectedItem) {		
		this.selectedItem = selectedItem;
		this.anchorView = anchor;
		// Set before the early returns, so an empty list or an already open popup still leaves the
		// menu counted as showing until dismiss.
		this.menuShowing = true;

		if (this.items.size() < 1) {
			return;
		}

		// A popup that is already open is left as is; only the stored selection and anchor change.
		if (popupWindow != null) {
			return;
		}
		
		final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		display.getWidth();
		display.getHeight();

		menuView = this.inflater.inflate(R.layout.watchlist_table_window, null);
		populateTable();

		popupWindow = new PopupWindow (menuView, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, false);	
		popupWindow.setAnimationStyle (android.R.style.Animation_Dialog);
		popupWindow.setWidth(display.getWidth());
		popupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
		// Posted so the scroll runs after the new view has been laid out.
		menuView.post(
				new Runnable() {
					@Override
					public void run() {
						scrollToSelected();
					}
				}
				);

		final Button newButton = (Button) menuView.findViewById(R.id.newButton);
		newButton.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// Counts the tap as activity for the idle timer, unless the idle dialog is
						// already up.
						if (CustomWindow.idleTimer != null && !CustomWindow.idleDialogShowing) {
							CustomWindow.idleTimer.resetTimeout();
						}

						dismiss();
						// Rank "0" with newFlag true marks a new list, which turns on the
						// maximum-count check.
						showNewDialog ("0", true);
						listener.onAddRequested();
					}
				}
		);
	}
}
