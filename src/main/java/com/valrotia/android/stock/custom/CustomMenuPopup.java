/*
 * Shows a list of page entries as an icon menu in a PopupWindow at the bottom or right edge of the
 * screen, and reports taps through a listener. setItems may only replace the list while the menu
 * is not showing. show builds the window once and reads the orientation from shared preferences.
 * dismiss tears the window down and clears the reference so the next show rebuilds it. Each entry
 * gets a caption and an icon that swaps images while pressed; a tap calls the listener and, when
 * closeOnClick is set, dismisses the menu.
 */
package com.valrotia.android.stock.custom;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.StateListDrawable;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.valrotia.iTradeCIMB.stock.R;

import java.util.ArrayList;

public class CustomMenuPopup {
	public interface OnMenuItemSelectedListener {
		public void onMenuItemSelected(PageInfo item);
	}
	
	private OnMenuItemSelectedListener listener;
	private ArrayList<PageInfo> items;
	
	private PopupWindow popupWindow;
	/**
	 * Set by show and cleared by dismiss; it is set even when show returns early, so it can read
	 * true while no window is on screen.
	 */
	private boolean showing;
	private boolean closeOnClick;
	private Context context;
	private boolean horizontal;
	private LayoutInflater inflater;
	private ImageView iconView;
	
	public CustomMenuPopup(Context context, OnMenuItemSelectedListener listener, LayoutInflater inflater, boolean horizontal) {
		this.listener = listener;
		items = new ArrayList<PageInfo>();
		this.context = context;
		this.inflater = inflater;
		this.horizontal = horizontal;
	}
	
	public synchronized void dismiss() {
		try{
			this.showing = false;
			if(popupWindow != null && popupWindow.isShowing()) {
				popupWindow.dismiss();

				// Clearing the reference lets the next show build a new window, because show
				// returns early while it is non-null.
				popupWindow = null;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	public boolean isShowing() {
		return showing;
	}
	
	public void setCloseOnClick(boolean closeOnClick) {
		this.closeOnClick = closeOnClick;
	}
	
	/**
	 * Refused while showing so the list behind an open menu is not swapped; the caller's list
	 * object itself is stored.
	 */
	public synchronized void setItems(ArrayList<PageInfo> items) throws Exception {
		if(showing)
			throw new Exception("Menu list may not be modified while menu is displayed.");
		this.items = items;
	}
	
	public synchronized void show(View anchor) {
		this.showing = true;
		// An empty list shows nothing, yet showing stays true until dismiss is called.
		if (items.size() < 1)
			return;
		if (popupWindow != null) {
			return;
		}
		
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int menuHeight = display.getHeight();
		int menuWidth = display.getWidth();
		
		SharedPreferences prefs = context.getSharedPreferences("APP_DATA", Context.MODE_PRIVATE);
		// The stored preference overrides the orientation given to the constructor, and defaults
		// to horizontal when it is unset.
		horizontal = prefs.getBoolean("CHECK_MENU_HORIZONTAL_VERTICAL", true);
		
		final View menuView;
		LinearLayout menuLayout;
		if(horizontal) {
			menuView = inflater.inflate(R.layout.scroll_custom_menu_horizontal, null);
			popupWindow = new PopupWindow(menuView, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, false);
			popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
			popupWindow.setWidth(menuWidth);
			popupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
			menuLayout = (LinearLayout) menuView.findViewById(R.id.customMenuLayout_horizontal);
		} else {
			Resources rs = context.getResources();
			// getIdentifier returns 0 when the system has no such dimension; otherwise the menu is
			// shortened by the navigation bar, e.g. a 1920-pixel display with a 144-pixel bar
			// gives a 1776-pixel menu.
			int id = rs.getIdentifier("navigation_bar_height", "dimen", "android");
			menuView = inflater.inflate(R.layout.scroll_custom_menu_vertical, null);
			popupWindow = new PopupWindow(menuView, LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, false);
			popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
			popupWindow.showAtLocation(anchor, Gravity.RIGHT, 0, 0);
			if (id > 0) {
				popupWindow.setHeight(menuHeight - rs.getDimensionPixelSize(id));
			} else {
				popupWindow.setHeight(menuHeight);
			}
			menuLayout = (LinearLayout) menuView.findViewById(R.id.customMenuLayout_vertical);
		}
		menuLayout.removeAllViews();
		
		for(int i = 0; i < items.size(); i++) {
			final PageInfo item = items.get(i);
        	final View menuItem = inflater.inflate(R.layout.custom_menu_item, null);
        	((TextView)menuItem.findViewById(R.id.menuItemCaption)).setText(item.getName());
            iconView = (ImageView) menuItem.findViewById(R.id.menuItemIcon);
        	StateListDrawable pressedImgList = new StateListDrawable();
        	// The pressed state uses the drawable id from getEndIndex and the default state the
        	// one from getStartIndex; the empty state set must come last because StateListDrawable
        	// picks the first matching entry.
        	pressedImgList.addState(new int[]{android.R.attr.state_pressed}, ResourcesCompat.getDrawable(context.getResources(), item.getEndIndex(), null));
        	pressedImgList.addState(new int[]{}, ResourcesCompat.getDrawable(context.getResources(), item.getStartIndex(), null));
        	iconView.setImageDrawable(pressedImgList);
        	// Only the icon, not the whole item row, responds to taps.
        	iconView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onMenuItemSelected(item);
					if (closeOnClick)
						dismiss();
				}
			});
        	menuLayout.addView(menuItem);
		}
	}
}
