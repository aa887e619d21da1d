/*
 * Shows the DTI disclaimer list and records the user's agreement in the shared watch flag. When
 * opened with IS_FROM_DTI true, agreeing returns RESULT_OK to the screen that launched it;
 * otherwise it starts DtiActivity anew, which then downloads results. The back button leaves for
 * QuoteActivity instead.
 */
package com.valrotia.android.stock.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.iTradeCIMB.stock.R;

public class DtiTermsActivity extends CustomWindow {

    private ListView termsList;
    private Button agreeButton;
    private Button backButton;

    private ArrayAdapter<String> termsAdapter;

    private boolean fromDti = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dti_terms);

        titleText.setText(getResources().getString(R.string.dti_terms_module_title));
        iconImage.setImageResource(R.drawable.disclaimer);

        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras; both DTI screens that start this one set
        // IS_FROM_DTI to true.
        fromDti = extras.getBoolean("IS_FROM_DTI");

        agreeButton = (Button) findViewById(R.id.btn_agree_dti_terms);
        backButton = (Button) findViewById(R.id.btn_back_home);

        termsList = (ListView) findViewById(R.id.lv_dti_terms);
        // Rows are filled from getDtiDisclaimer by position, reusing a recycled row when one is
        // given and inflating list_item_1 otherwise.
        termsAdapter = new ArrayAdapter<String>(this, R.layout.list_item_1, R.id.tvItem, BrokerConfig.tradeOptions.getDtiDisclaimer()) {
            @Override
            public View getView (int position, View convertView, ViewGroup parent) {
                View listViewRow = convertView;
                if (listViewRow == null) {
                    LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    listViewRow = vi.inflate(R.layout.list_item_1, null);
                }

                final TextView termsRow = (TextView) listViewRow.findViewById(R.id.tvItem);

                if (termsRow != null) {
                    termsRow.setText(BrokerConfig.tradeOptions.getDtiDisclaimer().get(position));
                }

                return listViewRow;
            }

        };

        termsList.setAdapter(termsAdapter);

        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting the flag before leaving is what lets DtiActivity and DtiDetailsActivity
                // skip this screen on later visits.
                BrokerConfig.isWatchEnabled = true;
                if (fromDti) {
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                }
                else {
                    Intent intent = new Intent();
                    intent.setClass(DtiTermsActivity.this, DtiActivity.class);
                    startActivity(intent);
                }
                finish();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // FROM_EXCHANGE false is passed to QuoteActivity, and this screen closes without
                // setting the watch flag.
                Intent intent = new Intent();
                intent.setClass(DtiTermsActivity.this, QuoteActivity.class);
                intent.putExtra("FROM_EXCHANGE", false);
                startActivity(intent);
                finish();
            }
        });
    }
}
