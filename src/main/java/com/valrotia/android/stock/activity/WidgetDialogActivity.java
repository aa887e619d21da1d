/*
 * Shows an alert without a title bar, built from the app name and the title and message extras of
 * the launching intent. Each "rejected" in the message is wrapped in bold tags, and the combined
 * text is rendered with Html.fromHtml. The positive button starts the app's launch activity in a
 * new task. The negative button sends the user to the home screen when the APP_DATA flag IsAppExit
 * is set, and otherwise finishes this activity.
 */
package com.valrotia.android.stock.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.view.Window;

import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.custom.CustomAlertDialogBuilder;
import com.valrotia.iTradeCIMB.stock.R;

public class WidgetDialogActivity extends Activity{

	private String title;
	private String message;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Intent intent = this.getIntent();		
		if(intent.getExtras() != null){
			title = intent.getStringExtra("title");
			message = intent.getStringExtra("message");
		}

		String appName = getApplicationContext().getResources().getString(R.string.app_name);
		// Touches outside the window do not finish the activity, so only the dialog buttons close
		// it.
		setFinishOnTouchOutside(false);

		// Skipped if the intent carried no message extra, because message stays null.
		if (message != null && message.contains("rejected")) {
			// replaceAll takes a regular expression, but this pattern has no special characters,
			// so each literal occurrence is wrapped in bold tags.
			message = message.replaceAll("rejected", "<b>rejected</b>");
		}

		ReferenceData.debugLog("strMsg:"+message);

		CustomAlertDialogBuilder builder =  new CustomAlertDialogBuilder(this);
		builder.setTitleText(appName);
		builder.setTitleTextColor(getResources().getString(R.color.primary_theme_color));
		builder.setTitleDividerColor(getResources().getString(R.color.primary_theme_color));
		// Title and message are joined with a space and parsed as HTML, which is what makes the
		// bold tags render.
		builder.setMessageText(Html.fromHtml(title+" "+ message));
		builder.setPositiveButton(getResources().getString(R.string.dialog_button_open_app), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				try{
					dialog.dismiss();
					String packageName = getApplicationContext().getPackageName();
					PackageManager packageManager = getApplicationContext().getPackageManager();
					// The launch intent is the app's own launcher entry; FLAG_ACTIVITY_NEW_TASK
					// lets it start as its own task.
					Intent intent2 = packageManager.getLaunchIntentForPackage(packageName);
					intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent2);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.dialog_button_close), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {				
				try{
					dialog.dismiss();	
					SharedPreferences	pref	= getSharedPreferences ("APP_DATA", 0); 

					// IsAppExit defaults to false, so when the flag is missing the close button
					// only finishes this activity.
					if(pref.getBoolean("IsAppExit", false)){
						Intent intentHome = new Intent(Intent.ACTION_MAIN);
						intentHome.addCategory( Intent.CATEGORY_HOME);
						intentHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intentHome.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
						intentHome.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						intentHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intentHome);	   	  			
					}else{
						finish();
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});	    
		builder.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();		
	}

	@Override
	public void onStop(){
		super.onStop();		
		// Asks the VM to run garbage collection once the activity is no longer visible; the VM may
		// ignore the request.
		System.gc();
	}
}
