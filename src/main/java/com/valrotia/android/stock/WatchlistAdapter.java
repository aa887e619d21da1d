/*
 * RecyclerView adapter that shows a list of RankedItem labels and marks the row whose rank equals
 * the selected code with a check icon. Each row forwards clicks to the listener with the row's
 * position. onCreateViewHolder inflates the row layout, and ViewHolder looks up the title and icon
 * views once for onBindViewHolder to fill.
 */
package com.valrotia.android.stock;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valrotia.android.stock.model.RankedItem;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.ArrayList;
import java.util.List;

public class WatchlistAdapter extends RecyclerView.Adapter<WatchlistAdapter.ViewHolder> {

    /**
     * The constructor replaces this with the caller's list, which is kept by reference, so changes
     * to it show after the adapter is notified.
     */
    private List<RankedItem> items = new ArrayList<>();
    private Context context;
    private OnItemClickListener listener;
    /**
     * Must be non-null, since onBindViewHolder calls equalsIgnoreCase on it; the match ignores
     * case, so "abc" marks a row ranked "ABC".
     */
    private String selectedCode;
    /**
     * Holds whichever item was bound last and changes on every bind.
     */
    private RankedItem selected;

    public interface OnItemClickListener {
        public void onItemClick(int position);
    }

    public WatchlistAdapter(Context context, List<RankedItem> items, OnItemClickListener listener, String code) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        this.selectedCode = code;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        selected = items.get(position);
        holder.title.setText(selected.getLabel());
        if (selectedCode.equalsIgnoreCase(selected.getRank())) {
            holder.checkIcon.setVisibility(View.VISIBLE);
        } else {
            // GONE is set explicitly because recycled views can still carry the VISIBLE state of
            // an earlier row.
            holder.checkIcon.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is captured when the row is bound, so it reports the index that was
                // current at that time.
                listener.onItemClick(position);
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with false lets the row take its layout parameters from the RecyclerView
        // without adding it there, which the RecyclerView does itself.
        View v = LayoutInflater.from(context).inflate(R.layout.item_list_watchlist_default,parent,false);
        return new ViewHolder(v);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView title;
        private ImageView checkIcon;
        public ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.tvWatchlistDefault);
            checkIcon = (ImageView)itemView.findViewById(R.id.imgCheck);
        }
    }
}
