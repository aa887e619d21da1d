/*
 * Lists the bookmarked links saved for the signed-in user and lets the user open one, open a typed
 * address, or remove one with a left swipe. Bookmarks for all users are stored as a JSON list of
 * SymbolGroup under the BOOKMARK_LINK preference. Each group's name is matched to USER_NAME and
 * its tags are that user's links. The list is read in onCreate and again in onResume, so links
 * added in BookMarkDetailsActivity appear on return. Opening a link passes it to
 * BookMarkDetailsActivity as BOOKMARK_LINK_DETAILS.
 */
package com.valrotia.android.stock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valrotia.android.stock.BookmarkAdapter;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.connect.AppPreferences;
import com.valrotia.android.stock.connect.ListItemTouchCallback;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.model.SymbolGroup;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.ArrayList;
import java.util.List;

public class BookMarkActivity extends CustomWindow implements BookmarkAdapter.OnItemClickListener, ListItemTouchCallback.SwipeListener {
    private EditText linkInput;
    private RecyclerView recyclerView;
    private RelativeLayout searchButton;
    /**
     * Holds the groups of every user. The adapter gets this full list together with the current
     * user's links.
     */
    private List<SymbolGroup> bookmarks = new ArrayList<>();
    private BookmarkAdapter adapter;
    private List<String> bookmarkLinks = new ArrayList<>();
    private String userName = "";


    private void bindViews(){
        recyclerView = findViewById(R.id.rcvBookMark);
        linkInput = findViewById(R.id.edtBookMark);
        searchButton = findViewById(R.id.btnSearch);
    }

    /**
     * The group whose name matches the user ignoring case supplies the links. Because the loop
     * does not stop at the first match, a later duplicate name wins. When nothing matches,
     * bookmarkLinks keeps its earlier value, which is an empty list on first load.
     */
    private void loadBookmarks(){
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        titleText.setText(getResources().getString(R.string.bookmark_module_title));
        userName = prefs.getString("USER_NAME", "");

        String savedDataString = AppPreferences.getInstance().getString("BOOKMARK_LINK", "");

        if (!savedDataString.isEmpty()) {
            bookmarks = new Gson().fromJson(savedDataString, new TypeToken<List<SymbolGroup>>() {
            }.getType());

            ReferenceData.debugLog("AA1: "+new Gson().toJson(bookmarks));

            if (bookmarks.size()!= 0){
                for (int i = 0; i < bookmarks.size(); i++) {
                    if(userName.equalsIgnoreCase(bookmarks.get(i).getName())){
                        bookmarkLinks = bookmarks.get(i).getTags();
                    }
                }
            }
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new BookmarkAdapter(this, bookmarkLinks, this, bookmarks, userName);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Dragging is turned off (0) and only a left swipe is handled, which ends in onItemSwiped.
     */
    private void attachSwipeHelper(){
        ListItemTouchCallback callback = new ListItemTouchCallback(
                0,
                ItemTouchHelper.LEFT, this);
        new ItemTouchHelper(callback).attachToRecyclerView(recyclerView);
    }

    @Override
    public void onItemClick(int position) {
        Intent i = new Intent(this, BookMarkDetailsActivity.class);
        // The position indexes bookmarkLinks, which is the same list handed to the adapter.
        i.putExtra("BOOKMARK_LINK_DETAILS", bookmarkLinks.get(position));
        startActivity(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_mark);

        bindViews();
        loadBookmarks();
        attachSwipeHelper();

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field only shows a toast. Any other text is passed on unchanged, and
                // the details screen adds the scheme itself.
                if(linkInput.getText().toString().isEmpty()){
                    Toast.makeText(BookMarkActivity.this, "Please input your url website", Toast.LENGTH_SHORT).show();
                }else{
                    Intent i = new Intent(BookMarkActivity.this, BookMarkDetailsActivity.class);
                    i.putExtra("BOOKMARK_LINK_DETAILS", linkInput.getText().toString());
                    startActivity(i);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clears any leftover input, then reloads the saved list. It relies on userName, which
        // loadBookmarks set in onCreate, so on first start the list is read twice.
        linkInput.setText("");
        String savedDataString = AppPreferences.getInstance().getString("BOOKMARK_LINK", "");

        if (!savedDataString.isEmpty()) {
            bookmarks = new Gson().fromJson(savedDataString, new TypeToken<List<SymbolGroup>>() {
            }.getType());

            if (bookmarks.size()!= 0){
                for (int i = 0; i < bookmarks.size(); i++) {
                    if(userName.equalsIgnoreCase(bookmarks.get(i).getName())){
                        bookmarkLinks = bookmarks.get(i).getTags();
                    }
                }
            }
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new BookmarkAdapter(this, bookmarkLinks, this, bookmarks, userName);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onItemSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position) {
        // getAdapterPosition is read at swipe time so that the current row is removed even after
        // earlier rows have shifted.
        if (viewHolder instanceof BookmarkAdapter.BookmarkViewHolder) {
            adapter.removeItem(viewHolder.getAdapterPosition());
        }
    }
}
