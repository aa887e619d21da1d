/*
 * Drives swipe gestures on RecyclerView rows of two holder types by handing only each row's
 * foreground RelativeLayout to ItemTouchHelper's default UI helper, so that layout alone is moved
 * and redrawn while the rest of the row stays in place. Each callback picks the layout with the
 * same instanceof checks, StockNoteViewHolder.viewForeground or
 * BookmarkViewHolder.foregroundLayout, and other holder types pass null. A completed swipe is
 * forwarded to the SwipeListener given to the constructor.
 */
package com.valrotia.android.stock.connect;

import android.graphics.Canvas;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.valrotia.android.stock.BookmarkAdapter;
import com.valrotia.android.stock.activity.StockNoteListActivity;

public class ListItemTouchCallback extends androidx.recyclerview.widget.ItemTouchHelper.SimpleCallback {
    /**
     * Called on every swipe; it must not be null, since onSwiped calls it without a check.
     */
    private SwipeListener swipeListener;

    public interface SwipeListener {
        void onItemSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position);
    }

    /**
     * dragDirs and swipeDirs are ItemTouchHelper direction flags, for example ItemTouchHelper.LEFT
     * | ItemTouchHelper.RIGHT to allow swiping both ways.
     */
    public ListItemTouchCallback(int dragDirs, int swipeDirs, SwipeListener listener) {
        super(dragDirs, swipeDirs);
        this.swipeListener = listener;
    }

    // hands the selected holder's foreground view to the default UI helper
    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // ItemTouchHelper passes a null holder when the selection ends, and nothing is done then.
        if (viewHolder != null) {
            RelativeLayout foreGroundView = null;
            if(viewHolder instanceof StockNoteListActivity.StockNoteAdapter.StockNoteViewHolder) {
                foreGroundView = ((StockNoteListActivity.StockNoteAdapter.StockNoteViewHolder)viewHolder).viewForeground;
            } else if(viewHolder instanceof BookmarkAdapter.BookmarkViewHolder) {
                foreGroundView = ((BookmarkAdapter.BookmarkViewHolder)viewHolder).foregroundLayout;
            }
            getDefaultUIUtil().onSelected(foreGroundView);
        }
    }

    // passes the swiped holder, direction and its position to the listener
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // getAdapterPosition can be RecyclerView.NO_POSITION (-1) if the item has already left the
        // adapter, so the listener has to check it before using it as an index.
        swipeListener.onItemSwiped(viewHolder, direction, viewHolder.getAdapterPosition());
    }

    // resets the foreground view through the default UI helper
    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        RelativeLayout foreGroundView = null;
        if(viewHolder instanceof StockNoteListActivity.StockNoteAdapter.StockNoteViewHolder) {
            foreGroundView = ((StockNoteListActivity.StockNoteAdapter.StockNoteViewHolder)viewHolder).viewForeground;
        } else if(viewHolder instanceof BookmarkAdapter.BookmarkViewHolder) {
            foreGroundView = ((BookmarkAdapter.BookmarkViewHolder)viewHolder).foregroundLayout;
        }
        getDefaultUIUtil().clearView(foreGroundView);
    }

    /**
     * Only delegates to the superclass, so relative START and END flags are mapped to LEFT or
     * RIGHT by layout direction as usual.
     */
    @Override
    public int convertToAbsoluteDirection(int flags, int layoutDirection) {
        return super.convertToAbsoluteDirection(flags, layoutDirection);
    }

    // draws only the foreground view while the item moves
    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        RelativeLayout foreGroundView = null;
        if(viewHolder instanceof StockNoteListActivity.StockNoteAdapter.StockNoteViewHolder) {
            foreGroundView = ((StockNoteListActivity.StockNoteAdapter.StockNoteViewHolder)viewHolder).viewForeground;
        } else if(viewHolder instanceof BookmarkAdapter.BookmarkViewHolder) {
            foreGroundView = ((BookmarkAdapter.BookmarkViewHolder)viewHolder).foregroundLayout;
        }
        // dX and dY are the gesture offsets, and the helper translates the foreground layout by
        // them.
        getDefaultUIUtil().onDraw(c, recyclerView, foreGroundView, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        RelativeLayout foreGroundView = null;
        if(viewHolder instanceof StockNoteListActivity.StockNoteAdapter.StockNoteViewHolder) {
            foreGroundView = ((StockNoteListActivity.StockNoteAdapter.StockNoteViewHolder)viewHolder).viewForeground;
        } else if(viewHolder instanceof BookmarkAdapter.BookmarkViewHolder) {
            foreGroundView = ((BookmarkAdapter.BookmarkViewHolder)viewHolder).foregroundLayout;
        }
        getDefaultUIUtil().onDrawOver(c, recyclerView, foreGroundView, dX, dY, actionState, isCurrentlyActive);
    }

    /**
     * Reports every drag as accepted; no adapter data is moved here.
     */
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
        return true;
    }
}
