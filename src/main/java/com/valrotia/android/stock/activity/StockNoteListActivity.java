/*
 * Lists saved stock notes newest first and lets the user swipe a note left to delete it. Notes are
 * stored as one JSON map under the "STOCK_NOTE" preference. loadNotes parses that map on a worker
 * thread into noteMap and notes, then sorts the notes on the UI thread and installs a new adapter.
 * A delete removes the entry from noteMap, writes the whole map back and reloads, so noteMap must
 * already hold the parsed map before any swipe. Tapping a note opens StockActivity for its symbol.
 */
package com.valrotia.android.stock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.connect.AppPreferences;
import com.valrotia.android.stock.connect.ListItemTouchCallback;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.model.StockNote;
import com.valrotia.iTradeCIMB.stock.R;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashMap;

public class StockNoteListActivity extends CustomWindow implements ListItemTouchCallback.SwipeListener {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    /**
     * Null until a non-empty stored map is parsed; the adapter counts null as zero items.
     */
    private StockNote[] notes = null;
    private TextView noDataView;
    /**
     * removeItem deletes entries from this map by stock name; the loader thread and the adapter
     * both use it.
     */
    private HashMap<String, StockNote> noteMap;
    private StockNoteAdapter adapter;

    private void loadNotes() {
        // Parsing runs off the UI thread; views are touched only inside runOnUiThread below.
        new Thread(() -> {
            try {
                String json = AppPreferences.getInstance().getString("STOCK_NOTE", null);
                ReferenceData.debugLog("A1: " + json);

                if (json != null) {
                    Type typeToken = new NoteMapTypeToken(this).getType();
                    // Malformed JSON throws JsonSyntaxException, which is caught below; noteMap
                    // and notes keep their values and the progress bar is still hidden.
                    noteMap = new Gson().fromJson(json, typeToken);

                    if (noteMap != null)
                        notes = noteMap.values().toArray(new StockNote[]{});
                }
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }

            runOnUiThread(() -> {
                progressBar.setVisibility(View.INVISIBLE);

                if (notes != null && notes.length > 0) {
                    // compareTo on the date strings times -1 reverses the order: "B" against "A"
                    // gives 1 * -1 = -1, so "B" sorts first. This is newest first only if the
                    // stored date text sorts in date order.
                    Arrays.sort(notes, (left, right) -> left.getModifiedDate().compareTo(right.getModifiedDate()) * -1 );

                    adapter = new StockNoteAdapter(notes);
                    recyclerView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();

                    noDataView.setVisibility(View.INVISIBLE);
                } else {
                    // A new adapter is set even when there are no notes, so a list that just lost
                    // its last note is cleared and the no-data text is shown.
                    adapter = new StockNoteAdapter(notes);
                    recyclerView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();

                    noDataView.setVisibility(View.VISIBLE);
                }
            });
        }).start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_stock_note_list);
        titleText.setText(R.string.StockNoteTitle);
        iconImage.setImageResource(R.drawable.menuicon_stocknote);

        recyclerView = findViewById(R.id.rcvStockNote);
        progressBar = findViewById(R.id.progressBarLoading);
        noDataView = findViewById(R.id.txtNoData);

        adapter = new StockNoteAdapter(notes);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // No drag directions and left swipe only; swipes come back through onItemSwiped.
        ListItemTouchCallback itemTouchHelperCallback = new ListItemTouchCallback(0, ItemTouchHelper.LEFT, this);
        new ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(recyclerView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on each resume picks up notes added or edited on other screens while this one
        // was paused.
        loadNotes();
    }

    @Override
    public void onItemSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position) {
        if (viewHolder instanceof StockNoteAdapter.StockNoteViewHolder) {
            // Uses the holder's current adapter position rather than the position argument, so the
            // index matches the array the adapter is bound to.
            adapter.removeItem(viewHolder.getAdapterPosition());
        }
    }

    public class StockNoteAdapter extends RecyclerView.Adapter<StockNoteAdapter.StockNoteViewHolder> {

        private StockNote[] notes;

        public StockNoteAdapter(StockNote[] notes) {
            this.notes = notes;
        }

        @Override
        public int getItemCount() {
            if (notes == null)
                return 0;

            return notes.length;
        }

        @Override
        public void onBindViewHolder(StockNoteViewHolder holder, int position) {
            StockNote stockNote = notes[position];
            holder.stockNameView.setText(stockNote.getStockName());
            holder.noteView.setText(stockNote.getNote());
            holder.modifiedDateView.setText(stockNote.getModifiedDate());

            // The listener captures this row's note, so when a recycled holder is bound again, its
            // listener is replaced with one for the new row.
            holder.itemView.setOnClickListener(v -> {
                try {
                    Intent intent = new Intent (StockNoteListActivity.this, StockActivity.class);
                    intent.putExtra("SYMBOL_CODE", stockNote.getSymbolCode());
                    intent.putExtra("RESTART_ACTIVITY", true);
                    startActivity(intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            });
        }

        @Override
        public StockNoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflating with a null parent drops the item layout's root layout params, so
            // full-width, wrap-content params are set explicitly.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.stock_note_list_item, null);
            view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));

            return new StockNoteViewHolder(view);
        }

        public class StockNoteViewHolder extends RecyclerView.ViewHolder {

            TextView stockNameView, noteView, modifiedDateView;
            public RelativeLayout viewForeground;

            public StockNoteViewHolder(View itemView) {
                super(itemView);

                stockNameView = itemView.findViewById(R.id.txtStockName);
                noteView = itemView.findViewById(R.id.txtNote);
                modifiedDateView = itemView.findViewById(R.id.txtModifiedDate);

                RelativeLayout viewBackground = itemView.findViewById(R.id.view_background);
                viewForeground = itemView.findViewById(R.id.view_foreground);
            }
        }

        public void removeItem(int pos) {
            // The map entry is found by the note's stock name, and the remaining map is written
            // back to "STOCK_NOTE" as JSON before the list is rebuilt.
            noteMap.remove(notes[pos].getStockName());

            Gson gson = new Gson();
            String noteJson = gson.toJson(noteMap);

            AppPreferences appPref = AppPreferences.getInstance();
            appPref.putString("STOCK_NOTE", noteJson);

            // notifyItemRemoved removes the row at once; loadNotes then swaps in a new adapter
            // built from the saved JSON and sorted again.
            notifyItemRemoved(pos);

            loadNotes();
        }
    }
}
