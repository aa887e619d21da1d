/*
 * Shows a list of DTI results and opens a details screen for a tapped row. Results arrive either
 * as a parcelable list in the launching intent or, when that extra is absent, from a background
 * download that fetches the configured API address and parses the response. A supplied list is
 * shown only after the terms screen has been accepted. If the shared watch flag is off, the terms
 * screen is started for result with request code 1001, and onActivityResult then either shows the
 * stored list or closes this screen.
 */
package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.connect.HttpHelper;
import com.valrotia.android.stock.connect.N2nUtil;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.custom.DtiResultAdapter;
import com.valrotia.android.stock.model.DtiResult;
import com.valrotia.iTradeCIMB.stock.R;

import java.io.IOException;
import java.util.ArrayList;

public class DtiActivity extends CustomWindow {

    private ProgressDialog progressDialog;
    private HttpHelper apiClient;
    private ListView resultList;
    private TextView dateText;
    private TextView noResultsText;

    /**
     * Holds the list from the intent extra so onActivityResult can show it after the terms screen
     * returns; the download path passes its own list to showResults instead.
     */
    ArrayList<DtiResult> results;
    private String accountId;
    private int loadingCount = 0;

    /**
     * Used for download failures; pressing OK also closes this activity, so a failed load returns
     * the user to the previous screen.
     */
    private void showErrorDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * An empty list hides the list view and reveals the no-results message; otherwise the date
     * label is hidden and each row is bound through DtiResultAdapter.
     */
    private void showResults(final ArrayList<DtiResult> items) {
        if (items.size() > 0) {
            dateText.setVisibility(View.GONE);

            DtiResultAdapter adapter = new DtiResultAdapter(
                    DtiActivity.this,
                    R.layout.custom_row_dti,
                    items
            );

            resultList.setAdapter(adapter);

            resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Position i indexes the same list handed to the adapter, so a tap maps
                    // straight to its DtiResult.
                    DtiResult item = items.get(i);

                    // These extras keys are the ones DtiDetailsActivity.onCreate reads back, so
                    // renaming one side needs the other changed too; for example the value of
                    // getCategory travels under symbol_COMMON and becomes that screen's symbol.
                    Intent intent = new Intent();
                    intent.setClass(DtiActivity.this, DtiDetailsActivity.class);
                    intent.putExtra("id", item.getId());
                    intent.putExtra("symbol_COMMON", item.getCategory());
                    intent.putExtra("exchange_symbol", item.getSummary());
                    intent.putExtra("isin", item.getDate());
                    intent.putExtra("trade_type", item.getEventType());
                    startActivity(intent);
                }
            });
        }
        else {
            noResultsText.setVisibility(View.VISIBLE);
            resultList.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1001 matches the request code used when onCreate starts the terms screen. Leaving that
        // screen without agreeing yields RESULT_CANCELED, Android's default, so this activity
        // closes; agreeing sets the watch flag here as well and shows the list kept in results.
        if (requestCode == 1001) {
            if (resultCode == RESULT_CANCELED) {
                finish();
            }
            else {
                BrokerConfig.isWatchEnabled = true;
                showResults(results);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dti);

        titleText.setText(getResources().getString(R.string.dti_module_title));
        iconImage.setImageResource(R.drawable.menuicon_dti);

        apiClient = new HttpHelper();
        progressDialog = new ProgressDialog(this);
        resultList = (ListView) findViewById(R.id.lv_dti);
        dateText = (TextView) findViewById(R.id.tv_dti_date);
        noResultsText = (TextView) findViewById(R.id.tv_no_dti_msg);
        noResultsText.setVisibility(View.GONE);

        results = new ArrayList<DtiResult>();
        Bundle extras = getIntent().getExtras();
        // The presence of DTI_RESULT_ARRAYLIST picks the path: a supplied list skips any network
        // call, while its absence triggers ResultLoadTask.
        if (extras != null && extras.containsKey("DTI_RESULT_ARRAYLIST")) {
            results = extras.getParcelableArrayList("DTI_RESULT_ARRAYLIST");
            if (!BrokerConfig.isWatchEnabled) {
                Intent intent = new Intent();
                intent.putExtra("IS_FROM_DTI", true);
                intent.setClass(DtiActivity.this, DtiTermsActivity.class);
                startActivityForResult(intent, 1001);
            }
            else {
                showResults(results);
            }
        }
        else {
            // The value from getDtiApi is handed to the task and used there as the address to
            // fetch.
            accountId = BrokerConfig.tradeOptions.getDtiApi();
            ReferenceData.debugLog("DtiActivity10" + accountId);
            new ResultLoadTask().execute(accountId);
        }
    }

    /**
     * Runs the fetch and parse off the main thread and reports the outcome on it; any exception is
     * returned rather than thrown, so onPostExecute chooses between the error dialog and
     * showResults.
     */
    private class ResultLoadTask extends AsyncTask<String, Void, Exception> {

        private String response = null;
        private Exception error = null;
        private ArrayList<DtiResult> results;

        @Override
        protected Exception doInBackground(String... params) {
            final String url = params[0];
            ReferenceData.debugLog("[DTI] API:" + url);

            try {
                this.response = apiClient.get(url);
                results = N2nUtil.parseDtiResponse(this.response);
            } catch (IOException e) {
                error = e;
                e.printStackTrace();
            }
            catch (Exception e) {
                error = e;
                e.printStackTrace();
            }

            return error;
        }

        @Override
        protected void onPostExecute(Exception error) {
            super.onPostExecute(error);

            // isFinishing keeps the code from touching a dialog whose activity is being torn down
            // while the request ran.
            if (progressDialog.isShowing() && !isFinishing()) {
                progressDialog.dismiss();
            }

            if (error != null) {
                // The dialog text comes from getMessage(), or from the exception itself when it
                // has no message.
                showErrorDialog(error.getMessage() != null ? error.getMessage() : error.toString());
            }
            else {
                showResults(results);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            loadingCount++;

            progressDialog.setMessage(getResources().getString(R.string.dialog_progress_loading));
            // The progress dialog is shown before doInBackground starts and is closed again in
            // onPostExecute.
            if (!progressDialog.isShowing() && !isFinishing()) {
                progressDialog.show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
