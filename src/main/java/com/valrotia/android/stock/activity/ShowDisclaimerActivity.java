/*
 * Shows the exchange disclaimer texts from the broker options as one justified HTML block in a
 * WebView, with a progress dialog during loading, and opens QuoteActivity with FROM_EXCHANGE set
 * to true when the user agrees.
 */
package com.valrotia.android.stock.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.ArrayList;

public class ShowDisclaimerActivity extends CustomWindow {
    private Button agreeButton;
    private String disclaimerHtml = "";
    private WebView disclaimerView;
    private ProgressDialog progressDialog;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    
        setContentView(R.layout.activity_show_disclaimer);
        titleText.setText(getResources().getString(R.string.rds_disclaimer_module_title));
        iconImage.setImageResource(R.drawable.disclaimer);

        agreeButton = (Button) findViewById(R.id.btn_agree_disclaimer);
        disclaimerView = (WebView) findViewById(R.id.wv_disclaimer);
        progressDialog = new ProgressDialog(ShowDisclaimerActivity.this);

        ArrayList<String> disclaimers = BrokerConfig.tradeOptions.getStrExchgDisclaimer();

        // Each entry is followed by a line break; a null or empty list leaves an empty paragraph.
        // Example: entries "A" and "B" give "A<br />B<br />".
        if(disclaimers != null && disclaimers.size() > 0){
            for(int i=0; i< disclaimers.size(); i++){
                disclaimerHtml = disclaimerHtml + disclaimers.get(i)+"<br />";
            }
        }
        
        disclaimerView.getSettings().setDefaultFontSize(15);
        disclaimerView.setWebChromeClient(new WebChromeClient() {
            // Called several times while the page loads; each call shows the dialog unless the
            // activity is finishing, and the call at progress 100 dismisses it again.
            public void onProgressChanged(WebView view, int progress){
                if(!ShowDisclaimerActivity.this.isFinishing()){
                    progressDialog.setMessage(getResources().getString(R.string.dialog_progress_loading));
                    progressDialog.show();
                }
                if(progress == 100){
                    if(!ShowDisclaimerActivity.this.isFinishing() && progressDialog.isShowing())
                        progressDialog.dismiss();
                }
            }
        });
        // The joined strings are loaded as text/html, so each entry is rendered as HTML markup
        // rather than as plain text.
        disclaimerView.loadData("<p style=\"text-align: justify;\">"+ disclaimerHtml + "</p>", "text/html", "utf-8");
        
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This activity is not finished here, so it stays on the back stack beneath
                // QuoteActivity.
                Intent i = new Intent();
                i.putExtra("FROM_EXCHANGE", true);
                i.setClass(ShowDisclaimerActivity.this, QuoteActivity.class);
                startActivity(i);
            }
        });
    }
}
