/*
 * Binds each DtiResult to a list row and wires two tap targets per row. Binding fills the texts,
 * colours the country badge from a colour resource id held in the result, shows or hides an
 * expected-move line, and builds a closing-price sentence. Tapping the left section opens
 * DtiDetailsActivity. Tapping the trade button either shows a message dialog or starts a
 * FetchStockInfoTask. That task resolves the symbol, fetches a quote with retries off the UI
 * thread, and then opens TradeActivity or reports the error. The adapter and the task share
 * progressDialog, messageDialog and retryCount, and context is cast to Activity, so the adapter
 * must be built with an Activity.
 */
package com.valrotia.android.stock.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.activity.DtiDetailsActivity;
import com.valrotia.android.stock.activity.TradeActivity;
import com.valrotia.android.stock.model.DtiResult;
import com.valrotia.android.stock.model.StockDetail3;
import com.valrotia.android.stock.StockFeedParser;
import com.valrotia.android.stock.connect.N2nUtil;
import com.valrotia.android.stock.connect.QcHttpConnectUtil;
import com.valrotia.android.stock.connect.StockFormatter;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.ArrayList;

public class DtiResultAdapter extends ArrayAdapter<DtiResult> {
  private ArrayList<DtiResult> results;
  private Context context;
  private int layoutResId;
  /**
   * Created once in the constructor; every FetchStockInfoTask shows it before its background work
   * and dismisses it when that work ends.
   */
  private ProgressDialog progressDialog;
  /**
   * Adapter-level counter that the background task writes; it is set to 0 before and after each
   * retry loop.
   */
  private int retryCount;
  /**
   * Replaced by every showMessageDialog call; the task's error path reuses whatever dialog is held
   * here, or builds one if none exists yet.
   */
  private AlertDialog messageDialog;

  public DtiResultAdapter(Context context, int textViewResourceId, ArrayList<DtiResult> items) {
    super(context, textViewResourceId, items);
    this.results = items;
    this.context = context;
    this.layoutResId = textViewResourceId;
    progressDialog = new ProgressDialog(this.context);
  }

  /**
   * An empty title leaves the dialog untitled. A null title throws at length(). When killActivity
   * is true, pressing OK finishes the host Activity.
   */
  private void showMessageDialog(String errorText, String title, final boolean killActivity) {
    messageDialog = new AlertDialog.Builder(context).setMessage(errorText)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            if (killActivity)
              ((Activity) context).finish();
          }
        }).create();
    if (title.length() > 0)
      messageDialog.setTitle(title);
    messageDialog.show();
  }

  /**
   * The second argument goes out under the LOT_SIZE key; onPostExecute passes the unit divisor as
   * a string there. The two order-pad extras are fixed at 0 and 1.
   */
  private void startTradeActivity(String symbolCode, String iSin, String tradeType, boolean isPayableCpf) {
    Intent intent = new Intent();
    intent.putExtra("SYMBOL_CODE", symbolCode);
    intent.putExtra("LOT_SIZE", iSin);
    intent.putExtra("INSTRUMENT", tradeType);
    intent.putExtra("IS_PAYABLE_WITH_CPF", isPayableCpf);
    intent.putExtra("ORDER_PAD_TYPE", 0);
    intent.putExtra("ORDER_DETAIL_TYPE", 1);
    intent.setClass(context, TradeActivity.class);
    context.startActivity(intent);
  }

  @Override
  public int getCount() {
    // Counts the same list handed to the superclass, so changes to that list are seen here.
    return this.results.size();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    final DtiResult result = results.get(position);
    ViewHolder viewHolder;

    // A new row inflates against parent without attaching to it, and caches its child views in a
    // ViewHolder stored as the tag. Recycled rows then skip findViewById.
    if (convertView == null) {
      viewHolder = new ViewHolder();

      LayoutInflater vi = LayoutInflater.from(context);
      convertView = vi.inflate(layoutResId, parent, false);

      viewHolder.instrumentNameView = (TextView) convertView.findViewById(R.id.txt_instrument_name);
      viewHolder.symbolExchangeView = (TextView) convertView.findViewById(R.id.txt_symbol_common_exchange);
      viewHolder.countryView = (TextView) convertView.findViewById(R.id.txt_country);
      viewHolder.eventTypeView = (TextView) convertView.findViewById(R.id.txt_event_type_name);
      viewHolder.descriptionView = (TextView) convertView.findViewById(R.id.txt_description);
      viewHolder.tradeTypeView = (TextView) convertView.findViewById(R.id.txt_trade_type_description);
      viewHolder.expectedMoveView = (TextView) convertView.findViewById(R.id.txt_expected_percent_move);

      viewHolder.leftLayout = (LinearLayout) convertView.findViewById(R.id.layout_left);
      viewHolder.tradeButton = (ImageView) convertView.findViewById(R.id.btn_trade_dti);
      convertView.setTag(viewHolder);
    } else {
      // Every row comes from the inflate above, so the tag of a recycled view is a ViewHolder.
      viewHolder = (ViewHolder) convertView.getTag();
    }

    viewHolder.instrumentNameView.setText(result.getSource());
    viewHolder.symbolExchangeView.setText(result.getCategory() + " (" + result.getSummary() + ")");

    // The lookup must return non-null, because the value is upper-cased directly.
    viewHolder.countryView.setText(result.lookup("DTI_COUNTRY").toUpperCase());
    // DTI_BG_RESID holds a colour resource id as a decimal string; a non-numeric value throws
    // NumberFormatException during binding.
    viewHolder.countryView.setBackgroundColor(context
        .getResources().getColor(Integer.parseInt(result.lookup("DTI_BG_RESID"))));
    viewHolder.eventTypeView.setText(result.getHeadline());
    viewHolder.tradeTypeView.setText(result.getEventLabel());

    // Visibility is set in both branches because a recycled row may still show the previous item's
    // line. For example, a score of 0.237 rounds from 23.7 to 24 and reads "24% move possible"; a
    // null or non-positive score hides the line.
    if (result.getScore() != null && result.getScore() > 0) {
      int percentMove = (int) Math.round(result.getScore() * 100);
      viewHolder.expectedMoveView.setVisibility(View.VISIBLE);
      viewHolder.expectedMoveView.setText(percentMove + "% move possible");
    }
    else {
      viewHolder.expectedMoveView.setVisibility(View.GONE);
    }

    // getTrend must hold a number; it is treated as the closing price in the sentence below.
    double lastDoneDbl = Double.parseDouble(result.getTrend());
    String lastDoneStr = StockFormatter.formatAmount(lastDoneDbl).toString();
    String description = "Trading closed at " + lastDoneStr + " to confirm " + result.getTermLabel() + " " + result.getTrendLabel()
        + " " + result.getHeadline() + " pattern.";
    viewHolder.descriptionView.setText(description);

    // Final locals are captured by the listeners; each bind installs new listeners, replacing
    // those left from the row's previous item.
    final String symbolCode = result.getCategory();
    final String exchange = result.getSummary();
    final String instrument = String.valueOf(result.getEventType());
    final String iSin = result.getDate();

    // on tap left section
    viewHolder.leftLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent();
        intent.setClass(context, DtiDetailsActivity.class);
        intent.putExtra("id", result.getId());
        intent.putExtra("symbol_COMMON", symbolCode);
        intent.putExtra("exchange_symbol", exchange);
        intent.putExtra("isin", iSin);
        intent.putExtra("trade_type", result.getEventType());
        context.startActivity(intent);
      }
    });

    // on tap trade button
    viewHolder.tradeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Demo mode stops here with a dialog and no network call.
        if (BrokerConfig.isDemoMode) {
          showMessageDialog("You do not have a trading account", "", false);
        }
        else {
          // A null mapping means the exchange cannot be traded, so the cross-border account
          // message is shown instead.
          String mappedExch = N2nUtil.getMappedExchange(exchange);
          if (mappedExch == null) {
            showMessageDialog(context.getResources().getString(R.string.dti_activate_cross_border_account), "", false);
          }
          else {
            // For example, symbol "ABC" on an exchange mapped to "XY" gives "ABC.XY", which the
            // task splits again on the dot.
            String tradeSymbolCode = symbolCode + '.' + mappedExch;
            // A fresh task is created for each tap because an AsyncTask instance can run only
            // once.
            new FetchStockInfoTask().execute(tradeSymbolCode);
          }
        }
      }
    });

    return convertView;
  }

  private class ViewHolder {
    TextView instrumentNameView;
    TextView symbolExchangeView;
    TextView countryView;
    TextView eventTypeView;
    TextView descriptionView;
    TextView tradeTypeView;
    TextView expectedMoveView;
    LinearLayout leftLayout;
    ImageView tradeButton;
  }

  /**
   * Results are passed from doInBackground to onPostExecute through the stockInfo and error fields
   * rather than through the return value.
   */
  private class FetchStockInfoTask extends AsyncTask<String, Void, String[]> {
    private StockDetail3 stockInfo;
    private Exception error;
    private String symbolCode;

    public FetchStockInfoTask() {
      error = null;
      symbolCode = null;
    }

    @Override
    protected String[] doInBackground(String... params) {
      String[] request = {
        params[0]
      };
      String response = null;

      try {
        String[] symbolParts;
        String exch;

        symbolCode = params[0];
        // The input must contain a dot; without one, symbolParts[1] throws, the catch below stores
        // that exception, and it is shown as the error message.
        symbolParts = params[0].split("\\.");
        String tradeSymbol = symbolParts[0];
        exch = symbolParts[1];

        // the search uses the exchange code without a trailing "D"
        String symbol = QcHttpConnectUtil.searchSymbolCode(tradeSymbol,
            exch.toUpperCase().endsWith("D") ? exch.substring(0, exch.length() - 1) : exch);
        // Keeps only the part of the search result before its first dot and rejoins it with the
        // original exchange, so a trailing "D" is kept in the quote request. An empty or null
        // search result leaves the input code unchanged.
        if (symbol != null && symbol.length() > 0) {
          String symbolSplit[] = symbol.split("\\.");
          symbol = symbolSplit[0];
          symbolCode = symbol + "." + exch;
        }

        // Get the image quote
        String[] stockCodes = {
          symbolCode
        };
        // One call plus up to maxRetries more, with no delay between them; a maxRetries of 3
        // allows at most 4 calls.
        retryCount = 0;
        response = QcHttpConnectUtil.getImageQuote(stockCodes, 1);
        while (retryCount < BrokerConfig.maxRetries && response == null) {
          retryCount++;
          response = QcHttpConnectUtil.getImageQuote(stockCodes, 1);
        }
        retryCount = 0;
        if (response == null) {
          throw new Exception("ERROR_1035-Fail To Get Quote Details.\nPlease try again.\nThanks.");
        }
      } catch (Exception e) {
        error = e;
      }

      // Parsing runs outside the try, so a parser exception is not stored in error.
      if (response != null) {
        stockInfo = StockFeedParser.parseSecurityInfo(response);
      }

      return request;
    }

    @Override
    protected void onPostExecute(String[] result) {
      super.onPostExecute(result);
      // The progress dialog is dismissed before any message dialog or activity is shown.
      if (progressDialog != null && progressDialog.isShowing()) {
        progressDialog.dismiss();
      }

      if (error != null) {
        // show warning dialog
        if (messageDialog == null) {
          messageDialog = new AlertDialog.Builder(context).setPositiveButton("OK", null).create();
        }
        messageDialog.setMessage(error.getMessage());
        // The dialog is not shown on a finishing Activity, whose window may already be going away.
        if (!((Activity) context).isFinishing())
          messageDialog.show();
      }
      else {
        // No error means a quote was received, so stockInfo was set by the parser. A null or empty
        // symbol in it means the stock was not found.
        String symbol = stockInfo.getSymbol();
        if (symbol == null || symbol.isEmpty()) {
          showMessageDialog(context.getResources().getString(R.string.stock_not_found_dti),
              context.getResources().getString(R.string.stock_not_found_dti_title), false);
        }
        else {
          startTradeActivity(
              stockInfo.getSymbol(),
              Integer.toString(stockInfo.getUnitDivisor()),
              stockInfo.getCategory(),
              stockInfo.isPayableWithCpf());
        }
      }
    }

    @Override
    protected void onPreExecute() {
      Log.i("DtiAdapter", "FetchStockInfo Task");
      super.onPreExecute();
      // The progress dialog is shown only while the Activity is not finishing.
      if (!((Activity) context).isFinishing()) {
        progressDialog.setMessage("fetching StockInfo");
        progressDialog.show();
      }
    }
  }
}
