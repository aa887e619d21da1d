/*
 * Shows the brokers listed in a downloaded plist and routes a chosen broker to its login screen.
 * They appear either as a searchable list with an alphabetical side index or as a grid of icon
 * buttons. onResume calls loadBrokers, which parses the plist for packageName, records its version
 * in the APP_DATA preferences and picks the layout. Tapping a broker stores its package, id and
 * name in fields, then starts a PlistDownloadTask with the cached version. onComplete then either
 * shows that broker's own list, when it offers multiple logins, or launches LoginActivity. Back
 * navigation first returns from a sub-broker list to the application's own package, and only then
 * leaves the screen.
 */
package com.valrotia.android.stock.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.connect.PlistFileUtil;
import com.valrotia.android.stock.model.QuoteDetails;
import com.valrotia.iTradeCIMB.stock.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class SelectBrokerHouseActivity extends Activity implements PlistDownloadTask.OnCompleteListener {

  /**
   * Icons per grid row; showGridLayout starts a new TableRow after every COLUMN_NUM placed icons.
   */
  private static final int COLUMN_NUM             = 4;

  /**
   * Key/value contents of the last plist read, including Version, the optional layout keys and
   * BrokerList.
   */
  Map<String, Object> plistParams;

  private LayoutInflater inflater;
  private SharedPreferences prefs;
  private ProgressDialog progressDialog;

  /**
   * Set from ShowBrokerListInTable: true selects showListLayout, false the icon grid. Like
   * sortKey, it keeps its last value when a later plist omits the key.
   */
  private boolean showAsTable         = false;
  
  private ListView listView;	
  private TableLayout brokerTable;
  private LinearLayout container;
  private EditText searchField;  
  private ImageButton clearButton;
  private TextView backToListView;
  
  private BrokerListAdapter listAdapter;
  /**
   * Maps the lowercase first letter of a title to the position of the first broker with that
   * letter. Insertion order keeps the letters in list order.
   */
  private LinkedHashMap<String, Integer> sideIndex;

  ArrayList<QuoteDetails> brokers     = new ArrayList<QuoteDetails>();
  Object[] brokerArray;
  
  private String sortKey              = null;
  String dataDir;
  String plistFile;
  String version;
  private String brokerPackage;
  private String filesDir;
  private String brokerId;
  private String brokerName;

  String packageName;

  /**
   * Display width in pixels, and the square icon size that showGridLayout derives from it.
   */
  int screenWidth, columnSize;

  /**
   * Adds one uppercase letter view to the bar per side index key. A tap lowercases the letter
   * again to find its start position, then scrolls the list there.
   */
  private void buildSideIndexBar() {
    LinearLayout siteIndex = (LinearLayout) findViewById(R.id.siteIndexLayout);

    ArrayList<String> indexList = new ArrayList<String>(sideIndex.keySet());
    for(String index : indexList) {
      TextView textView = (TextView) getLayoutInflater().inflate(R.layout.side_index_item, null);
      textView.setText(index.toUpperCase());
      textView.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          TextView selectedIndex = (TextView) v;
          listView.setSelection(sideIndex.get(selectedIndex.getText().toString().toLowerCase()));
        }
      });

      siteIndex.addView(textView);
    }
  }

  /**
   * Records only the first occurrence of each letter. With titles Alpha, Apex, Beta the map is a
   * to 0 and b to 2; these positions match rows because the same list is given to the adapter.
   */
  private void buildSideIndex(ArrayList<QuoteDetails> brokers) {
    sideIndex = new LinkedHashMap<String, Integer>();
    for(int index = 0; index < brokers.size(); index++) {
      String broker = brokers.get(index).getTitle();
      String indexString = broker.substring(0, 1).toLowerCase();
      if(sideIndex.get(indexString) == null) {
        sideIndex.put(indexString, index);
      }
    }
  }

  /**
   * Returns the version that loadBrokerList stored for a package. It returns "0" when none is
   * stored, or when the plist file is no longer in dataDir, so a file deleted after download
   * counts as uncached.
   */
  private String getCachedVersion(String packageName) {
    prefs = getSharedPreferences("APP_DATA", Context.MODE_PRIVATE);
    String cachedVersion = prefs.getString(packageName, "0");

    if(!cachedVersion.equals("0")) {
      /* Verify that the plist file actually exists */
      String configFile = PlistFileUtil.configFileName(packageName);
      File file = new File(dataDir, configFile);
      if(!file.exists()) {
        /* Missing file: report it as not cached */
        cachedVersion = "0";
      }
    }

    return cachedVersion;
  }

  private ArrayList<QuoteDetails> loadBrokerList(String packageName) {

    ArrayList<QuoteDetails> brokers = new ArrayList<QuoteDetails>();
    plistFile = PlistFileUtil.configFileName(packageName);
    ReferenceData.debugLog("plistFull: " + dataDir + "/" + plistFile);

    plistParams = PlistFileUtil.readPlist(dataDir, plistFile);
    version = (String) plistParams.get("Version");

    // Saving the version under the package name is what getCachedVersion reads back before each
    // download.
    prefs = getSharedPreferences("APP_DATA", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(packageName, version);
    editor.commit();

    // Both layout keys are optional; when one is absent, the matching field is left unchanged.
    if(plistParams.containsKey("ShowBrokerListInTable")) {
      showAsTable = Boolean.parseBoolean(plistParams.get("ShowBrokerListInTable").toString());
    }

    if(plistParams.containsKey("SortBrokerListBy")) {
      sortKey = plistParams.get("SortBrokerListBy").toString();
    }

    brokerArray = ((ArrayList<?>) plistParams.get("BrokerList")).toArray();

    // Each BrokerList entry is a map. AppName becomes the title, IconName the subtitle, PlistLink
    // the body, and the optional BrokerID the footer.
    for(int i = 0; i < brokerArray.length; i++) {
      Map<?, ?> rowSet = (Map<?, ?>) brokerArray[i];
      QuoteDetails quotes = new QuoteDetails();
      quotes.setTitle(rowSet.get("AppName").toString());
      quotes.setSubtitle(rowSet.get("IconName").toString());
      quotes.ignoreString(rowSet.get("IconLink").toString());
      quotes.setBody(rowSet.get("PlistLink").toString());

      if(rowSet.containsKey("BrokerID")) {
        quotes.setFooter(rowSet.get("BrokerID").toString());
      }

      brokers.add(quotes);
    }

    // Sorts titles case-insensitively only when SortBrokerListBy is AppName in any letter case;
    // otherwise the plist order is kept.
    if(sortKey != null && sortKey.equalsIgnoreCase("AppName")) {
      Collections.sort(brokers, new Comparator<QuoteDetails>() {
        public int compare(QuoteDetails arg0, QuoteDetails arg1) {
          return arg0.getTitle().compareToIgnoreCase(arg1.getTitle());
        }
      });
    }

    return brokers;
  }

  /**
   * Shows the back link only while viewing a package other than the application's own.
   */
  private void switchBroker(String packageName) {
    if(!packageName.equals(this.getApplication().getPackageName())) {
      backToListView.setVisibility(View.VISIBLE);
    }
    else {
      backToListView.setVisibility(View.INVISIBLE);
    }
    loadBrokers(packageName);
  }

  public void loadBrokers(String packageName) {
    this.packageName = packageName;
    brokers = loadBrokerList(packageName);
    if(showAsTable) {
      showListLayout(brokers);
    }
    else {
      showGridLayout(brokers);
    }
  }

  /**
   * LoginActivity receives the package, plus the id and name captured when the broker was tapped.
   */
  private void launchLogin(String packageName) {
    Intent i = new Intent();
    i.putExtra("PARAM_PACKAGE_NAME", packageName);
    i.putExtra("BROKER_ID", brokerId);
    i.putExtra("BROKER_NAME", brokerName);
    i.setClass(SelectBrokerHouseActivity.this, LoginActivity.class);
    startActivity(i);
  }

  /**
   * filteredBrokers is the very list object passed in and is rewritten in place, while allBrokers
   * is a private copy that serves as the source for each filter.
   */
  public class BrokerListAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    private ArrayList<QuoteDetails> filteredBrokers = null;
    private ArrayList<QuoteDetails> allBrokers;

    public class ViewHolder {
      TextView nameLabel;
    }

    public BrokerListAdapter(Context context, ArrayList<QuoteDetails> broker) {
      this.context = context;
      this.filteredBrokers = broker;
      inflater = LayoutInflater.from(context);

      this.allBrokers = new ArrayList<QuoteDetails>();
      this.allBrokers.addAll(broker);
    }  

    /**
     * Matches the query as a case-insensitive substring of each title; an empty query restores
     * every broker. For the query "ba", the title Alpha Bank matches and Beta does not.
     */
    public void filterBrokers(String broker) {
      broker = broker.toLowerCase(Locale.getDefault());
      filteredBrokers.clear();

      if(broker.length() == 0) {
        filteredBrokers.addAll(allBrokers);
      }
      else {
        for(QuoteDetails quotes : allBrokers) {
          if(quotes.getTitle().toLowerCase(Locale.getDefault()).contains(broker)) {
            filteredBrokers.add(quotes);
          }
          else if(quotes.getTitle().toLowerCase(Locale.getDefault()).contains(broker)) {
            filteredBrokers.add(quotes);
          }
        }
      }
      notifyDataSetChanged();
    }

    public QuoteDetails getItem(int position) {
      return filteredBrokers.get(position);
    }

    public long getItemId(int position) {
      return position;
    }

    public int getCount() {
      return filteredBrokers.size();
    }

    /**
     * Row views are recycled through the ViewHolder tag. The click listener is rebuilt on each
     * bind, so it reads the row's current position in filteredBrokers.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
      ViewHolder holder;

      if(convertView == null) {
        holder = new ViewHolder();           
        convertView = inflater.inflate(R.layout.list_broker_house_listview_row, null);

        holder.nameLabel = (TextView) convertView.findViewById(R.id.txtListItemBrokerName);

        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }

      holder.nameLabel.setText(filteredBrokers.get(position).getTitle());
      View.OnClickListener listener = new View.OnClickListener() {
        public void onClick(View v) {
          // Stores the package, id and name in activity fields for onComplete and launchLogin,
          // then downloads that broker's plist with its cached version.
          QuoteDetails brokerSelected = filteredBrokers.get(position);
          brokerPackage = brokerSelected.getBody();
          brokerId = brokerSelected.getFooter();
          brokerName = brokerSelected.getTitle();
          String cachedVersion = getCachedVersion(brokerPackage);
          new PlistDownloadTask(SelectBrokerHouseActivity.this, progressDialog, SelectBrokerHouseActivity.this).execute(brokerPackage,
              cachedVersion, "LoginActivity");
        }       
      };
      convertView.setOnClickListener(listener);

      return convertView;
    }      
  }

  /**
   * From a sub-broker list, back returns to the application's own broker list; only from that list
   * does it leave the screen.
   */
  @Override
  public void onBackPressed() {   
    ReferenceData.debugLog("onBackPressed(): mPackageName=" + packageName);    
    final String packageName1 = getApplicationContext().getPackageName(); 
    
    if(this.packageName.equalsIgnoreCase(packageName1)) {
      super.onBackPressed(); 
    }
    else {
      switchBroker(packageName1);        
    }   
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    try {
          
      super.onCreate(savedInstanceState);
      
      // requestWindowFeature has to come before setContentView.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.list_broker_house_screen);

      progressDialog = new ProgressDialog(this);
      filesDir = this.getFilesDir().getPath();
      // Local plist directory under the app's files directory; getCachedVersion and loadBrokerList
      // look up config files here.
      dataDir = filesDir + "/" + PlistFileUtil.localPlistDir;
      String iconDir = filesDir + "/" + PlistFileUtil.iconDir;  
      
      container = (LinearLayout) findViewById(R.id.brokerListLinearLayout);
      
      Intent intent = getIntent();
      if (intent != null) {
        packageName = intent.getExtras().getString("PARAM_PACKAGE_NAME");
      }

      Display display = getWindowManager().getDefaultDisplay();
      screenWidth = display.getWidth();
      
      backToListView = (TextView) findViewById(R.id.txtBackToBrokerList);
      backToListView.setVisibility(View.INVISIBLE);      
      backToListView.setOnClickListener(new View.OnClickListener() {
        public void onClick(View arg0) {          
          onBackPressed();
        }                     
      });               
    } catch (Exception e) {
      e.printStackTrace();
    }    
  }

  @Override
  public void onResume() {
    super.onResume();

    ReferenceData.debugLog("onresume, SelectBrokerHouseActivity: mPackageName=" + packageName);

    // The broker list is reloaded from the plist on every resume, so returning from another screen
    // rebuilds the layout.
    loadBrokers(packageName);  
  }

  /**
   * Callback passed to each PlistDownloadTask started by a broker tap.
   */
  @Override
  public void onComplete() {
    prefs = getSharedPreferences("APP_DATA", Context.MODE_PRIVATE);

    SharedPreferences.Editor editor = prefs.edit();

    plistFile = PlistFileUtil.configFileName(brokerPackage);

    // Parse the incoming (new) plist
    dataDir = SplashScreenActivity.dataDirPath;
    // The replaced dataDir stays in effect for later loadBrokers and getCachedVersion calls.
    boolean multiLogin = PlistFileUtil.isMultiLogin(this, dataDir, plistFile);

    // A multi-login broker sets HAS_MULTI_LOGIN and is shown as its own list through switchBroker.
    // Otherwise appKey is set and login starts directly.
    if(multiLogin) {
      // broker has multiple login options
      editor.putBoolean("HAS_MULTI_LOGIN", true);
      editor.commit();
      switchBroker(brokerPackage);
    }
    else {
      // set appKey before launching LoginActivity
      BrokerConfig.appKey = brokerPackage;
      launchLogin(brokerPackage);        
    } 
  }

  public void showGridLayout(ArrayList<QuoteDetails> brokers) {

    View football;

    inflater = getLayoutInflater();
    football = inflater.inflate(R.layout.list_broker_house_gridview, null);
    inflater = getLayoutInflater();

    container.removeAllViews();
    container.addView(football);   
    // The icon side is a quarter of the width minus a twentieth. For a 1080 px screen, 1080/4 =
    // 270 and 1080/20 = 54, giving 216 px.
    columnSize = screenWidth/20;
    columnSize = (screenWidth/4)-columnSize;
    brokerTable = (TableLayout) findViewById(R.id.tlBrokerHouseList);

    TableRow row = null;    
    int errorCount = 0;
    for (int i = 0; i < brokers.size(); i++) {
      try {

        final QuoteDetails broker = brokers.get(i);
        final String brokerName = broker.getTitle();
        final String iconName = broker.getSubtitle();

        // j counts only the icons placed so far, so an entry that threw leaves no gap. With no
        // failures, i 0 to 3 fill row 0; i 4 starts row 1 and first adds the finished row 0 to the
        // table.
        int j = i - errorCount;
        if (j % COLUMN_NUM == 0) {
          if(row != null)
          {
            brokerTable.addView(row, new TableLayout.LayoutParams(
                TableLayout.LayoutParams.FILL_PARENT,   
                TableLayout.LayoutParams.WRAP_CONTENT));
          }
          row = new TableRow(this);
          row.setId(j / COLUMN_NUM);                    
          row.setLayoutParams(new TableLayout.LayoutParams(
              TableLayout.LayoutParams.FILL_PARENT, 
              TableLayout.LayoutParams.WRAP_CONTENT));
          row.setWeightSum(1.0f);
        }

        inflater = getLayoutInflater();
        View v = inflater.inflate(R.layout.list_broker_house_column, null);
        TextView tv = (TextView) v.findViewById(R.id.tvBrokerHouseButtonName);
        tv.setText(brokerName);          

        ImageButton ib = (ImageButton) v.findViewById(R.id.ibBrokerHouseButtonImg);
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(columnSize, columnSize);
        ib.setLayoutParams(lp1);

        // Looks up IconName among this application's drawables; a result of 0 means no such
        // resource, so the default icon is used.
        int resIcon = getResources().getIdentifier(iconName, "drawable", getApplication().getPackageName());

        if(resIcon == 0) {
          ib.setBackgroundResource(R.drawable.btnicon_broker_default);
        }
        else {
          ib.setBackgroundResource(resIcon);          
        }

        View.OnClickListener listener = new View.OnClickListener() {
          public void onClick(View v) {
            brokerPackage = broker.getBody();
            brokerId = broker.getFooter();
            // The local brokerName shadows the field, so the field is set through the outer
            // instance.
            SelectBrokerHouseActivity.this.brokerName = broker.getTitle();
            String cachedVersion = getCachedVersion(brokerPackage);
            new PlistDownloadTask(SelectBrokerHouseActivity.this, progressDialog, SelectBrokerHouseActivity.this).execute(brokerPackage,
                cachedVersion, "LoginActivity");           
          }          
        };

        ib.setOnClickListener(listener);

        row.addView(v);
      } catch (Exception e) {
        e.printStackTrace();        
        errorCount++;        
      }
    }
    
    // The last row is attached here because the loop only adds a row when the next one begins.
    if(row != null)
    {
      brokerTable.addView(row, new TableLayout.LayoutParams(
          TableLayout.LayoutParams.FILL_PARENT,   
          TableLayout.LayoutParams.WRAP_CONTENT));
    }  

  }

  /**
   * Each call inflates a fresh list layout and attaches a new adapter and watcher over the given
   * brokers, then builds the side index from the same order.
   */
  public void showListLayout(ArrayList<QuoteDetails> brokers) {
    inflater = getLayoutInflater(); 
    View football = inflater.inflate(R.layout.list_broker_house_listview, null);

    container.removeAllViews();
    container.addView(football);

    listView = (ListView) findViewById(R.id.brokerHouseListView);
    listAdapter = new BrokerListAdapter(this, brokers);
    listView.setAdapter(listAdapter);
    searchField = (EditText) findViewById(R.id.txtSearchKeyword);   

    searchField.addTextChangedListener(new TextWatcher() {
      // The filter runs after every edit; the clear button below produces an empty query, which
      // restores the full list.
      public void afterTextChanged(Editable s) {
        String text = searchField.getText().toString()
            .toLowerCase(Locale.getDefault());
        listAdapter.filterBrokers(text);
      }

      public void onTextChanged(CharSequence s, int start, int before,
          int count) {             
      }

      public void beforeTextChanged(CharSequence s, int start, int count,
          int after) {             
      }
    });

    clearButton = (ImageButton) findViewById(R.id.btnClearKeyword);        

    clearButton.setOnClickListener(new View.OnClickListener() {              
      public void onClick(View v) {           
        searchField.setText("");              
      }             
    });  

    buildSideIndex(brokers);
    buildSideIndexBar();


  }

}
