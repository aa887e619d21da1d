/*
 * Shows a list of bookmark tag strings in a RecyclerView, one row per string, and reports taps to
 * a listener by row position. The adapter works on the caller's lists themselves. removeItem drops
 * a row from items and sets that same shortened list as the tags of every group whose name matches
 * linkKey, ignoring case. It then saves all groups as JSON under the "BOOKMARK_LINK" preference,
 * and only after that animates the row away.
 */
package com.valrotia.android.stock;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.valrotia.android.stock.connect.AppPreferences;
import com.valrotia.android.stock.model.SymbolGroup;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.ArrayList;
import java.util.List;

public class BookmarkAdapter extends RecyclerView.Adapter<BookmarkAdapter.BookmarkViewHolder> {
    /**
     * The constructor replaces this with the caller's list, so removals here also change the list
     * the caller holds.
     */
    private List<String> items = new ArrayList<>();
    private List<SymbolGroup> bookmarks = new ArrayList<>();
    private Context context;
    private OnItemClickListener clickListener;
    /**
     * Names the group or groups whose tags mirror items; it is compared with equalsIgnoreCase, so
     * "Tech" and "tech" both match.
     */
    private String linkKey = "";

    public BookmarkAdapter(Context context, List<String> items, OnItemClickListener clickListener, List<SymbolGroup> bookmarks, String linkKey) {
        this.context = context;
        this.items = items;
        this.clickListener = clickListener;
        this.bookmarks = bookmarks;
        this.linkKey = linkKey;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(BookmarkAdapter.BookmarkViewHolder view, final int position) {
        view.bookmarkText.setText(items.get(position));
        view.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the position at click time rather than the position it was bound at, so a
                // row that moved up after an earlier removal reports its current index;
                // RecyclerView gives NO_POSITION (-1) while the row is not bound.
                clickListener.onItemClick(view.getBindingAdapterPosition());
            }
        });
    }

    @Override
    public BookmarkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_bookmark,parent,false);
        BookmarkViewHolder myViewHolder = new BookmarkViewHolder(v);
        return myViewHolder;
    }

    public void removeItem(int position) {
        // Removes by index; a position outside 0..size-1 throws here, before anything is saved.
        items.remove(position);
        for(int i = 0; i < bookmarks.size(); i++) {
            if(linkKey.equalsIgnoreCase(bookmarks.get(i).getName())) {
                // Every matching group receives the same list instance, items itself, not a copy
                // of it.
                bookmarks.get(i).setTags(items);
            }
        }
        Gson gson = new Gson();
        AppPreferences prefs = AppPreferences.getInstance();
        // The whole group list is serialised, so the stored value is replaced in full rather than
        // patched.
        String jsonLink = gson.toJson(bookmarks);
        prefs.putString("BOOKMARK_LINK",jsonLink);
        notifyItemRemoved(position);
    }

    public class BookmarkViewHolder extends RecyclerView.ViewHolder {
        private TextView bookmarkText;
        public RelativeLayout foregroundLayout;

        public BookmarkViewHolder(View v) {
            super(v);
            bookmarkText = (TextView) v.findViewById(R.id.tvBookMark);
            RelativeLayout backgroundLayout = (RelativeLayout) v.findViewById(R.id.view_background);
            foregroundLayout = (RelativeLayout) v.findViewById(R.id.view_foreground);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

}
