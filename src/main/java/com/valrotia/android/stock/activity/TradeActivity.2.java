package com.valrotia.android.stock.activity;

import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.PortfolioThread;
import com.valrotia.android.stock.StatusCallbackHolder;
import com.valrotia.android.stock.connect.LocaleManager;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.custom.EventEditText;
import com.valrotia.android.stock.model.CompanyProfile;
import com.valrotia.android.stock.model.StockDetail2;
import com.valrotia.android.stock.model.StockFlags;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TradeActivity extends CustomWindow implements PortfolioThread.PortfolioListener, EventEditText.ImeBackListener,
        StatusCallbackHolder.OnResultListener, LocaleManager.LocaleListener
{
   private int orderMode;
   private float priceStep;
   private float lastTradedPrice;
   private long buyAvailable;
   private long initialAmount;
   private long availableQty;
   private EditText dateInput;
   private String accountFilter;
   private String initialSide;
   private String initialValidity;
   private boolean paymentLock;
   private Spinner sideSpinner;
   private Spinner paymentSpinner;
   private Calendar calendar;
   private String baseCurrency;
   private int sideIndex;
   private int brokerIndex;
   private Spinner triggerTypeSpinner;
   private Spinner triggerDirectionSpinner;
   private StatusCallbackHolder statusCallbackHolder;

   // UI Component
   private EventEditText priceField;
   private String initialType;
   private EventEditText quantityField;
   private String initialSubtype;
   private EventEditText stopPriceField;
   private String currentType;
   private EventEditText amountInput;
   private String currentSubtype;
   private EventEditText minQtyField;
   private List<String> bidOptions;
   private StockDetail2 accountData;
   private List<String> askOptions;
   private String orderType;
   private String validity;
   private RelativeLayout changeSection;
   private String currency;
   private String paymentType;
   private String previousPayment;
   private CompanyProfile account;
   private ImageView accountSwitchIcon;
   private String statusText;
   private int retryCount = 0;
   private String errorMessage = null;
   private String currencyCode2 = null;
   private long lotSize3 = 1L;
   private boolean dirty = false;
   private boolean hasQuantityTrigger = false;
   private boolean hasEntryTrigger = false;
   private boolean buyLimitsVisible = false;
   private boolean hasVolumeTrigger = false;
   private boolean amountChanged = false;
   private boolean hasTimeTrigger = false;
   private boolean hasYieldTrigger = false;
   private boolean hasMarketTrigger = false;

   private List<TextView> infoLabels = new ArrayList<>();
   private List<TextView> infoAmounts = new ArrayList<>();

   private String[] paymentOptions = null;

   private void populatePaymentSpinner(List<String> payments, String yield, boolean loaded)
   {
      List<StockFlags> payments2 = new ArrayList<>();
      List<StockFlags> paymentTypes = accountData.getRows();

      for (StockFlags stockFlags : paymentTypes)
      {
         payments2.add(stockFlags);
      }


      // When payment is locked, hidden payments are kept so a locked value still appears in the
      // list.
      if (!paymentLock)
      {
         // Drop the payment types hidden by the broker configuration from both lists.
         for(String payment : BrokerConfig.tradeOptions.getHiddenPayments())
         {
            if (payment!=null && payment.trim().length() > 0)
            {
               payments.remove(payment);

               for (int i = 0; i< payments2.size(); i++)
               {
                  StockFlags stockFlags = payments2.get(i);
                  if (stockFlags != null && stockFlags.getLabel() != null)
                  {
                     if (stockFlags.getLabel().equalsIgnoreCase(payment))
                     {
                        // Removing at index i and breaking drops only the first matching label per
                        // hidden payment; duplicates stay.
                        payments2.remove(i);
                        break;
                     }
                  }
               }
            }
         }
      }

      String[] tempPaymentOptions = payments.toArray(new String[payments.size()]);

      String[] accountFilters = new String[]{ accountFilter };
      // In sell mode the options collapse to the account filter alone, if it is non-blank, so the
      // list can be empty.
      if (orderMode == 1)
      {
         List<String> sellAccounts = new ArrayList<String>();

         for (int i=0 ; i < accountFilters.length; i++)
         {
            String accounts = accountFilters[i];
            if (accounts != null && accounts.trim().length() > 0)
            {
               sellAccounts.add(accounts);
            }
         }
         tempPaymentOptions = sellAccounts.toArray(new String[sellAccounts.size()]);
      } else
      if (yield != null && yield.trim().length() > 0)
      {
         // Payment labels from the stock rows are appended only for a halted stock whose headers
         // do not list the given yield value.
         if (accountData.isHalted())
         {
            if (!accountData.getHeaders().contains(yield))
            {
               if (payments2.size() > 0)
               {
                  int j = 0;
                  // The array is sized for every entry of both lists, but blank entries are
                  // skipped, so trailing slots stay null when any label or payment is blank; the
                  // adapter then receives those nulls.
                  tempPaymentOptions = new String[payments.size() + payments2.size()];

                  for (String payment : payments)
                  {
                     if (payment!=null && payment.trim().length() > 0)
                     {
                        tempPaymentOptions[j] = payment;
                        j++;
                     }
                  }

                  for (StockFlags stockFlags : payments2 )
                  {
                     if (stockFlags!=null && stockFlags.getLabel() != null && stockFlags.getLabel().trim().length() > 0)
                     {
                        tempPaymentOptions[j] = stockFlags.getLabel();
                        j++;
                     }
                  }
               }
            }
         }
      }

      // paymentOptions is only reassigned when the account email is non-empty; otherwise it keeps
      // its previous value, which is null on first use and would fail in the adapter below.
      if (!account.getEmail().isEmpty())
      {
         // An account tagged "D" is restricted to the single CFD payment option, replacing
         // everything computed above.
         if (account.getEmail().equalsIgnoreCase("D"))//	CFD Trade
         {
            tempPaymentOptions = new String[]{ "CFD" };
            paymentOptions = tempPaymentOptions;
         }
         else
         {
            paymentOptions = tempPaymentOptions;
         }
      }

      paymentSpinner = (Spinner) findViewById(com.valrotia.iTradeCIMB.stock.R.id.spinnerPayment);



      ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, paymentOptions);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      paymentSpinner.setAdapter(adapter);

      // With no payment chosen yet, brokerIndex picks the default position; otherwise the stored
      // payment is matched case-insensitively and brokerIndex is updated to its position.
      for(int i = 0; i < paymentOptions.length; i++)
      {
         if ((paymentType == null || (paymentType != null && paymentType.trim().length() == 0)) &&
                 (i == brokerIndex))
         {
            paymentSpinner.setSelection(i);
            paymentType = paymentOptions[i];
            brokerIndex = i;
            
            break;
         }

         if (paymentType != null && paymentOptions[i].equalsIgnoreCase(paymentType))
         {
            paymentSpinner.setSelection(i);
            paymentType = paymentOptions[i];
            brokerIndex = i;
            
            break;
         }
      }

      paymentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
      {
         @Override
         public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
         {
            previousPayment = paymentType;

            // update once item is selected.
            paymentType = paymentOptions[(int)paymentSpinner.getSelectedItemId()];
            brokerIndex = (int)paymentSpinner.getSelectedItemId();

            // previousPayment is null the first time if paymentType was never set, so this
            // comparison assumes an earlier selection; a CUT change either way triggers the CUT
            // check.
            if (previousPayment.equalsIgnoreCase("CUT") || paymentType.equalsIgnoreCase("CUT"))
            {
               new CutCheckTask().execute();
            }

         }

         @Override
         public void onNothingSelected(AdapterView<?> arg0) {
         }
      });




      if (orderMode == 1)
      {
         paymentSpinner.setEnabled(loaded);
      }
      // This overrides the loaded-based setting above, so in sell mode the spinner is enabled
      // whenever any option exists, regardless of loaded.
      paymentSpinner.setEnabled(paymentOptions.length > 0);
   }

   private void restoreTypeSelection()
   {
      // Restore selection.
      if (initialType != null)
      {
         for(int h = 0; h < bidOptions.size(); h++)
         {
            if (bidOptions.get(h).equalsIgnoreCase(initialType))
            {
               triggerTypeSpinner.setSelection(h);
               break;
            }
         }
      }
      if (initialSubtype != null)
      {
         for(int h = 0; h < askOptions.size(); h++)
         {
            if (askOptions.get(h).equalsIgnoreCase(initialSubtype))
            {
               triggerDirectionSpinner.setSelection(h);
               break;
            }
         }
      }
   }

   private void populateValiditySpinner(List<String> validityOptions, boolean loaded)
   {
      String[] temp = validityOptions.toArray(new String[validityOptions.size()]);
      String[] defaultValiditys = new String[] { initialValidity };
      String[] dayOptions = new String[] { "Day", "GTD" };
      // Sell mode shows the reference validities only when loaded and they contain the initial
      // validity; otherwise only the initial validity is offered, which may be null.
      if (orderMode == 1)
      {
         if (loaded && accountData.getRefs().contains(initialValidity))
         {
            temp = accountData.getRefs().toArray(new String[accountData.getRefs().size()]);
         } else
         {
            temp = defaultValiditys;
         }
      } else
      {
         // Fall back to Day / GTD when no validity options are supplied.
         if (temp == null)
         {
            temp = dayOptions;
         }
         else
            if (temp != null && temp.length == 0)
            {
               temp = dayOptions;
            }
      }
      sideSpinner = (Spinner) findViewById(com.valrotia.iTradeCIMB.stock.R.id.spinnerValidity);

      ArrayAdapter adapter2 = new ArrayAdapter(this, android.R.layout.simple_spinner_item, temp);
      adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      sideSpinner.setAdapter(adapter2);
      
      // A null validity selects the entry at sideIndex; a known validity is matched by name and
      // sideIndex follows it.
      for(int i = 0; i < temp.length; i++)
      {
         if (validity == null && (i == sideIndex))
         {
            sideSpinner.setSelection(i);
            validity = temp[i];
            
            sideIndex = i;
            break;
         }
         if (validity != null && temp[i].equalsIgnoreCase(validity))
         {
            sideSpinner.setSelection(i);
            validity = temp[i];

            sideIndex = i;
            break;
         }
      }

      final String[] options = temp;
      sideSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
      {
         @Override
         public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
         {
            // update once item is selected.
            validity = options[(int)sideSpinner.getSelectedItemId()];
            sideIndex = (int)sideSpinner.getSelectedItemId();
            
            refreshValidityState();
         }

         @Override
         public void onNothingSelected(AdapterView<?> arg0)
         {
            // Do nothing.
         }
      });

      // In sell mode the validity spinner stays locked until data has loaded.
      if (orderMode == 1)
      {
         sideSpinner.setEnabled(loaded);
      }
   }

   /**
    * Returns true when any visible, enabled field differs from its initial value; a parse failure
    * also counts as a change.
    */
   private boolean hasUnsavedChanges()
   {
      try
      {
         // Compare the current field values against the initial ones.
         float price = 0;
         // Order fields.
         String buffer = priceField.getText().toString().replaceAll(",", "").trim();
         if (buffer.length() == 0)
         {
            price = 0;
         } else
         {
            price = Float.parseFloat(buffer);
         }
         long quantity = 0;
         buffer = quantityField.getText().toString().replaceAll(",", "").trim();
         if (buffer.length() == 0)
         {
            quantity = 0;
         } else
         {
            // Quantity is entered in lots and compared in units, e.g. 5 lots with lotSize3 100
            // gives 500 against buyAvailable.
            quantity = Long.parseLong(buffer) * lotSize3;
         }
         float trigger = 0;
         buffer = stopPriceField.getText().toString().replaceAll(",", "").trim();
         if (buffer.length() != 0)
         {
            trigger = Float.parseFloat(buffer);
         }

         String validityDate = dateInput.getText().toString().trim();

         long trailAmount = 0;
         buffer = amountInput.getText().toString().replaceAll(",", "").trim();
         if (buffer.length() == 0)
         {
            trailAmount = 0;
         } else
         {
            trailAmount = Long.parseLong(buffer) * lotSize3;
         }

         long limitPrice = 0;
         buffer = minQtyField.getText().toString().replaceAll(",", "").trim();
         if (buffer.length() == 0)
         {
            limitPrice = 0;
         } else
         {
            limitPrice = Long.parseLong(buffer) * lotSize3;
         }

         // Field validation.
         // Check price.
         if (priceField.isEnabled() && priceField.isShown() && price != lastTradedPrice)
            return true;

         // Check quantity.
         if ((hasQuantityTrigger || (quantityField.isEnabled() && quantityField.isShown())) && quantity != buyAvailable)
            return true;

         // Check validity date.
         if (dateInput.isEnabled() && dateInput.isShown() &&
                 !validityDate.equalsIgnoreCase(
                         new SimpleDateFormat("dd-MM-yyyy").format(calendar.getTime()))) {
                    return true;
         }


         if ((hasEntryTrigger || (stopPriceField.isEnabled() && stopPriceField.isShown())) && trigger != priceStep)
            return true;
         if ((amountChanged || (amountInput.isEnabled() && amountInput.isShown())) && trailAmount != initialAmount)
            return true;
         // Check limit price.
         if ((hasTimeTrigger || (minQtyField.isEnabled() && minQtyField.isShown())) && limitPrice != availableQty)
            return true;

         // The remaining string checks call equalsIgnoreCase on orderType, validity, currentType
         // and currentSubtype without null guards; a null there throws and the catch reports a
         // change.
         if ((buyLimitsVisible) && !orderType.equalsIgnoreCase(initialSide)) {
             return true;
         }

         if (hasVolumeTrigger && !validity.equalsIgnoreCase(initialValidity)) {
             return true;
         }

         if (hasMarketTrigger && currency != null && !currency.equalsIgnoreCase(baseCurrency)) {
             return true;
         }

         if (hasYieldTrigger && paymentType != null && !paymentType.equalsIgnoreCase(accountFilter)) {
             return true;
         }

         if (triggerTypeSpinner.isEnabled() && !currentType.equalsIgnoreCase(initialType)) {
             return true;
         }

         if (triggerDirectionSpinner.isEnabled() && !currentSubtype.equalsIgnoreCase(initialSubtype)) {
             return true;
         }

      } catch (Exception ex)
      {
         ex.printStackTrace();
         // Any exception, including a malformed number, is treated as an unsaved change.
         return true;
      } finally
      {
         dirty = false;
         hasQuantityTrigger = false;
         hasEntryTrigger = false;
         amountChanged = false;
         hasMarketTrigger = false;
         hasYieldTrigger = false;
         hasTimeTrigger = false;
      }
      return false;
   }

   /**
    * Mode 0 starts empty; mode 1 shows the initial amount in lots. A stored error message replaces
    * either value.
    */
   private void initAmountField()
   {
      if (orderMode == 0)
      {
         if (errorMessage != null)
         {
            amountInput.setText(errorMessage);
         } else
         {
            amountInput.setText("");
         }
      } else
         if (orderMode == 1)
         {
            if (errorMessage != null)
            {
               amountInput.setText(errorMessage);
            } else
            {
               // Integer division drops a partial lot, e.g. 250 with lotSize3 100 shows 2; a zero
               // lot size shows 0.
               amountInput.setText(String.valueOf(lotSize3 != 0 ? initialAmount / lotSize3 : 0));
            }
         }
      amountInput.setRawInputType(InputType.TYPE_CLASS_NUMBER);
   }

   private void initLimitField()
   {
      if (orderMode == 0)
      {
         if (currencyCode2 != null)
         {
            minQtyField.setText(currencyCode2);
         } else
         {
            minQtyField.setText("");
         }
      } else
         if (orderMode == 1)
         {

            if (currencyCode2 != null)
            {
               minQtyField.setText(currencyCode2);
            } else
            {
               // Show the quantity in lots.
               minQtyField.setText(String.valueOf(lotSize3 != 0 ? availableQty / lotSize3 : 0));
            }
         }

      minQtyField.setRawInputType(InputType.TYPE_CLASS_NUMBER);
   }
}
