/*
 * Lets the user pick a sector from a two-level tree of category nodes, shown as a parent table and
 * a child table in a bottom PopupWindow. Tapping a parent selects it and refills the child table
 * with its children; tapping a child then narrows the selection to that child. show builds the
 * tables for the given sector and posts scrollToSelection to scroll to and highlight its parent
 * and child. Done resets the shared idle timer unless an idle dialog is showing, dismisses the
 * window and reports the selected node. setParents is refused while the menu is showing.
 */
package com.valrotia.android.stock.custom;

import android.content.Context;
import android.graphics.Color;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableLayout.LayoutParams;
import android.widget.TableRow;
import android.widget.TextView;

import com.valrotia.android.stock.model.CategoryNode;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SectorMenuPopup {
	public interface OnSectorSelectedListener {
		public void onSectorSelected(CategoryNode sector);
	}
	
	private OnSectorSelectedListener listener;
	private List parents;
	
	private boolean showing;
	/**
	 * True after a parent tap has rebuilt the child table and before any child is tapped, so the
	 * next child tap has no old highlight to clear.
	 */
	private boolean childPending;
	private CategoryNode selectedSector;
	private int selectedParentIndex;
	/**
	 * Child table index of the highlighted child; it refers to the current child rows only while
	 * childPending is false.
	 */
	private int selectedChildIndex;
	
	private PopupWindow popupWindow;	
	private View root;
	private Context context;
	private LayoutInflater inflater;
	private Locale locale;
	
	public SectorMenuPopup(Context context, OnSectorSelectedListener listener, LayoutInflater inflater, Locale locale) {
		this.listener = listener;
		parents = new ArrayList();
		this.context = context;
		this.inflater = inflater;
		this.locale = locale;
	}
	
	private void populateChildren(final List<CategoryNode> children) {
		final TableLayout table = (TableLayout)root.findViewById(R.id.childTable);
		int rowId = 0;
		
		for(final CategoryNode child : children) {
			final TableRow row = new TableRow(context);
			// Row ids restart at 0 for each child table and equal positions in children.
			row.setId(rowId);
			row.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			row.setWeightSum(1);
			
			final TextView label = (TextView)inflater.inflate(R.layout.sector_list_item, null);
			label.setText(child.getDisplayName(locale));
			row.addView(label);
			row.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Skipped right after a rebuild, because selectedChildIndex then points into
					// the previous child list and may be past the end of the new table.
					if(!childPending) {
						TableRow oldRow = (TableRow)table.getChildAt(selectedChildIndex);
						TextView oldLabel = (TextView)oldRow.findViewById(R.id.sectorLabel);
						oldRow.setBackgroundDrawable(null);
						oldLabel.setBackgroundDrawable(null);
						oldLabel.setTextColor(Color.BLACK);
					}
					childPending = false;
					// The row id indexes the list this table was built from.
					selectedSector = children.get(row.getId());
					selectedChildIndex = row.getId();
					row.setBackgroundColor(Color.DKGRAY);
					label.setBackgroundColor(Color.DKGRAY);
					label.setTextColor(Color.WHITE);
				}
			});
			table.addView(row, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			rowId++;
		}
	}
	
	private void populateParents() {
		final TableLayout table = (TableLayout)root.findViewById(R.id.parentTable);
		int rowId = 0;
		
		for(final CategoryNode parent : (List<CategoryNode>)parents) {
			final TableRow row = new TableRow(context);
			row.setId(rowId);
			row.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			row.setWeightSum(1);
			
			final TextView label = (TextView)inflater.inflate(R.layout.sector_list_item, null);
			label.setText(parent.getDisplayName(locale));
			row.addView(label);
			row.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					TableRow oldRow = (TableRow)table.getChildAt(selectedParentIndex);
					TextView oldLabel = (TextView)oldRow.findViewById(R.id.sectorLabel);

					oldLabel.setBackgroundDrawable(null);
					oldRow.setBackgroundDrawable(null);
					oldLabel.setTextColor(Color.BLACK);
					// A parent tap alone makes the parent the selected sector, so Done right
					// afterwards reports the parent.
					selectedSector = (CategoryNode)parents.get(row.getId());
					selectedParentIndex = row.getId();
					label.setBackgroundColor(Color.DKGRAY);
					row.setBackgroundColor(Color.DKGRAY);
					label.setTextColor(Color.WHITE);
					((TableLayout)root.findViewById(R.id.childTable)).removeAllViews();
					childPending = true;
					if(!selectedSector.getChildren().isEmpty())
						populateChildren(selectedSector.getChildren());
				}
			});
			table.addView(row, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			rowId++;
		}
	}
	
	public synchronized void dismiss() {
		try{
			this.showing = false;
			if(popupWindow != null && popupWindow.isShowing()) {
				popupWindow.dismiss();

				popupWindow = null;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	public boolean isShowing() {
		return showing;
	}

	public void scrollToSelection() {
		ScrollView parentScroll = (ScrollView)root.findViewById(R.id.parentScroll);
		ScrollView childScroll = (ScrollView)root.findViewById(R.id.childScroll);
		CategoryNode parent, child;
		if(this.selectedSector.getParent() == null) {
			parent = this.selectedSector;
			child = null;
		}else {
			parent = this.selectedSector.getParent();
			child = this.selectedSector;
		}
		int parentOffset = 1;
		// parentOffset ends as the 1-based position of the matching parent, e.g. 4 for the fourth;
		// with no match it ends at parents.size() + 1.
		String toFind = parent.getCode();
		for(CategoryNode node : (List<CategoryNode>)this.parents)
			if(node.getCode().equals(toFind)) break;
			else parentOffset++;
		
		// Scroll the selected parent row into view
		int parentScrollY = parentOffset * 35;
		// Rows are treated as 35 pixels high with an 80-pixel margin from the top: the fourth
		// parent gives 4*35-80=60, and the first two give negative values that leave the scroll at
		// the top.
		parentScrollY -= 80;
		if(parentScrollY > 0)
			parentScroll.scrollTo(0, parentScrollY);

		TableLayout table = (TableLayout) root.findViewById(R.id.parentTable);
		int selectedParentOffset = parentOffset;
		TableRow oldRow = (TableRow)table.getChildAt(selectedParentOffset - 1);
		TextView oldLabel = (TextView)oldRow.getChildAt(0);
		oldLabel.setBackgroundColor(Color.DKGRAY);
		oldRow.setBackgroundColor(Color.DKGRAY);
		oldLabel.setTextColor(Color.WHITE);
		selectedParentIndex = selectedParentOffset - 1;
		
		if(child != null) {
			int childOffset = 1;
			toFind = child.getCode();
			for(CategoryNode node : parent.getChildren())
				if(node.getCode().equals(toFind)) break;
				else childOffset++;
			
			int childScrollY;
			// Beyond the seventh child the step doubles to 70 pixels per row: the eighth child
			// gives 8*70-80=480, the fifth 5*35-80=95.
			if(childOffset > 7)
				childScrollY = childOffset * 70;
			else
				childScrollY = childOffset * 35;
			childScrollY -= 80;
			if(childScrollY > 0)
				childScroll.scrollTo(0, childScrollY);
			
			table = (TableLayout) root.findViewById(R.id.childTable);
			int selectedChildOffset = childOffset;
			oldRow = (TableRow)table.getChildAt(selectedChildOffset - 1);
			oldLabel = (TextView)oldRow.getChildAt(0);
			oldLabel.setBackgroundColor(Color.DKGRAY);
			oldRow.setBackgroundColor(Color.DKGRAY);
			oldLabel.setTextColor(Color.WHITE);
			
			selectedChildIndex = selectedChildOffset - 1;
			
			// The highlight now matches selectedChildIndex, so the next child tap clears the right
			// row.
			childPending = false;
		}
	}
	
	public synchronized void setParents(List parents) throws Exception {
		if(showing)
			throw new Exception("Menu list may not be modified while menu is displayed.");
		this.parents = parents;
	}
	
	public synchronized void show(View anchor, CategoryNode sector) {
		// Stored before the early returns; when the window is built, getParent is called on it, so
		// a null sector fails there.
		this.selectedSector = sector;
		this.showing = true;
		if (parents.size() < 1)
			return;
		if (popupWindow != null) {
			return;
		}
		
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int menuHeight = display.getHeight();
		int menuWidth = display.getWidth();
		
		root = inflater.inflate(R.layout.sector_table_window, null);
		populateParents();
		// For a child sector the child table starts filled with its siblings; for a top-level
		// sector it starts empty until a parent is tapped.
		if(selectedSector.getParent() != null)
			populateChildren(selectedSector.getParent().getChildren());

		Button doneButton = (Button) root.findViewById(R.id.doneButton);
		
		doneButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(CustomWindow.idleTimer != null && !CustomWindow.idleDialogShowing)
					CustomWindow.idleTimer.resetTimeout();
				dismiss();
				// Reports whichever node was tapped last, or the sector passed to show when
				// nothing was tapped.
				listener.onSectorSelected(selectedSector);
			}
		});
		popupWindow = new PopupWindow(root, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, false);
		popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
		popupWindow.setWidth(menuWidth);
		popupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
		
		root.post(new Runnable() {
			@Override
			public void run() {
				scrollToSelection();
			}
		});
	}

	public void setDismissOnTouch(boolean b) {
		
	}
}
