package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valrotia.android.stock.connect.AppPreferences;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.model.SymbolGroup;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.ArrayList;
import java.util.List;

public class BookMarkDetailsActivity extends CustomWindow {

    private ImageView addButton;
    private RelativeLayout searchButton;
    private EditText linkInput;
    private WebView webView;
    private String bookmarkLink = "";
    private ProgressDialog progressDialog;
    private String urlPrefix = "";
    private TextView dialogAddButton;
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog addDialog;
    private List<SymbolGroup> savedBookmarks = new ArrayList<>();
    private List<String> currentLinks = new ArrayList<>();
    private List<String> userNames = new ArrayList<>();
    private String userName = "";

    private void bindViews(){
        addButton = findViewById(R.id.btnAddBookMark);
        searchButton = findViewById(R.id.btnSearch);
        linkInput = findViewById(R.id.edtBookMark);
        webView = findViewById(R.id.wvBookMark);

        dialogBuilder = new AlertDialog.Builder(this);
        View layoutView = LayoutInflater.from(this).inflate(R.layout.dialog_custom_add_bookmark, null);
        dialogAddButton = layoutView.findViewById(R.id.btnDialogAddBookMark);
        dialogBuilder.setView(layoutView);
        addDialog = dialogBuilder.create();
        // The loading dialog appears as soon as views are bound. Only onPageFinished dismisses it,
        // and it is never shown again, so later page loads run without it.
        progressDialog = ProgressDialog.show(this, "", "Loading...");
    }

    private void loadLink(){

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        userName = prefs.getString("USER_NAME", "");
        // The starting link comes from BOOKMARK_LINK_DETAILS. Both the list row and the search
        // button of BookMarkActivity supply it.
        bookmarkLink = getIntent().getStringExtra("BOOKMARK_LINK_DETAILS");
        titleText.setText(getResources().getString(R.string.bookmark_details_module_title));

        String savedDataString = AppPreferences.getInstance().getString("BOOKMARK_LINK", "");

        if (!savedDataString.isEmpty()) {
            savedBookmarks = new Gson().fromJson(savedDataString, new TypeToken<List<SymbolGroup>>() {
            }.getType());
            // The links of the matching user go into currentLinks, which the add button later
            // grows and saves.
            for (SymbolGroup saved : savedBookmarks) {
                if (userName.equalsIgnoreCase(saved.getName())) {
                    currentLinks = saved.getTags();
                }
            }
        }

        webView.getSettings().setJavaScriptEnabled(true);
        // Links that already carry a scheme are loaded as they are
        urlPrefix = "";
        if (!(bookmarkLink.startsWith("https://") || bookmarkLink.startsWith("http://") || bookmarkLink.startsWith("www."))) {
            urlPrefix = "www.";
        }

        if (!(bookmarkLink.startsWith("http://") || bookmarkLink.startsWith("https://"))) {
            urlPrefix = "https://";
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true after loading the URL here keeps clicked links inside this
                // WebView instead of handing them to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(BookMarkDetailsActivity.this, "Oh no! "+description, Toast.LENGTH_SHORT).show();
            }
        });
        webView.loadUrl(urlPrefix + bookmarkLink);
    }

    private void setupListeners(){
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A search replaces bookmarkLink, so a later add with an empty field saves the
                // last searched text. The saved value does not have the added prefix.
                bookmarkLink = linkInput.getText().toString();
                webView.getSettings().setJavaScriptEnabled(true);

                // Links that already carry a scheme are loaded as they are
                urlPrefix = "";
                if (!(bookmarkLink.startsWith("https://") || bookmarkLink.startsWith("http://") || bookmarkLink.startsWith("www."))) {
                    urlPrefix = "www.";
                }

                if (!(bookmarkLink.startsWith("http://") || bookmarkLink.startsWith("https://"))) {
                    urlPrefix = "https://";
                }

                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        view.loadUrl(url);
                        return true;
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        if (progressDialog.isShowing()){
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        Toast.makeText(BookMarkDetailsActivity.this, "Oh no! "+description, Toast.LENGTH_SHORT).show();
                    }
                });
                webView.loadUrl(urlPrefix + bookmarkLink);
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String inputLink;
                if(linkInput.getText().toString().isEmpty()){
                    inputLink = bookmarkLink;
                }else{
                    inputLink = linkInput.getText().toString();
                }

                // The new link goes to the front, so the newest bookmark is listed first. No
                // duplicate check is made, so the same link can be stored more than once.
                currentLinks.add(0, inputLink);

                // When nothing is stored yet, the first save creates this user's group. Otherwise,
                // every group whose name matches the user ignoring case gets the updated list.
                if (savedBookmarks.size() == 0){
                    savedBookmarks.add(new SymbolGroup(userName, currentLinks));
                }else{
                    for (int i = 0; i < savedBookmarks.size(); i++) {
                        userNames.add(savedBookmarks.get(i).getName());

                        if(userName.equalsIgnoreCase(savedBookmarks.get(i).getName())){
                            savedBookmarks.get(i).setTags(currentLinks);
                        }
                    }

                    // A new group is added only when no collected group name exactly equals the
                    // user name.
                    if(!userNames.contains(userName)){
                        savedBookmarks.add(new SymbolGroup(userName, currentLinks));
                    }
                }

                // The whole list for all users is rewritten, and the input is cleared before the
                // confirmation dialog is shown.
                String string = new Gson().toJson(savedBookmarks);
                AppPreferences.getInstance().putString("BOOKMARK_LINK", string);
                linkInput.setText("");
                addDialog.show();
            }
        });

        dialogAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDialog.dismiss();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details_bookmark);

        // Views, including the dialogs, are bound before loadLink uses the WebView and progress
        // dialog. The listeners are attached last, once the saved links are loaded.
        bindViews();
        loadLink();
        setupListeners();
    }
}
