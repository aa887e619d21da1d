/*
 * Shows an alert dialog whose title, message and icon are drawn inside an inflated custom layout
 * instead of the platform's own header. The constructor inflates that layout, installs it as the
 * dialog's view and keeps references to its title, message, icon and divider views. Each setter
 * writes straight into one of those views and returns the builder for chaining. The standard
 * setTitle, setMessage and setIcon overrides are routed to these views, while buttons still go
 * through the base builder. show hides the top panel when no title text was set.
 */
package com.valrotia.android.stock.custom;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrotia.iTradeCIMB.stock.R;

public class CustomAlertDialogBuilder extends AlertDialog.Builder {
	private View root;
	private TextView titleView;
	private TextView messageView;
	private ImageView iconView;
	private View titleDivider;
	
	public CustomAlertDialogBuilder(Context context) {
		super(context);
		// Inflated once per builder; every later setter edits these same view instances rather
		// than building new ones.
		root = View.inflate(context, R.layout.qustom_dialog_layout, null);
		setView(root);

		titleView = (TextView) root.findViewById(R.id.alertTitle);
		messageView = (TextView) root.findViewById(R.id.message);
		iconView = (ImageView) root.findViewById(R.id.icon);
		titleDivider = root.findViewById(R.id.titleDivider);
	}
	
	public CustomAlertDialogBuilder setTitleDividerColor(String color) {
		// Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException on
		// a string it cannot parse.
		titleDivider.setBackgroundColor(Color.parseColor(color));
		return this;
	}
	
	public CustomAlertDialogBuilder setIconResource(int iconId) {
		iconView.setImageResource(iconId);
		return this;
	}
	
	public CustomAlertDialogBuilder setIconDrawable(Drawable drawable) {
		iconView.setImageDrawable(drawable);
		return this;
	}
	
	public CustomAlertDialogBuilder setMessageResId(int messageId) {
		messageView.setText(messageId);
		return this;
	}
	
	public CustomAlertDialogBuilder setMessageText(CharSequence text) {
		messageView.setText(text);
		return this;
	}
	
	public CustomAlertDialogBuilder setTitleText(CharSequence text) {
		titleView.setText(text);
		return this;
	}

	public CustomAlertDialogBuilder setTitleTextColor(String titleColor) {
		titleView.setTextColor(Color.parseColor(titleColor));
		return this;
	}
	
	@Override
	public AlertDialog.Builder setIcon(int iconId) {
		setIconResource(iconId);
		return this;
	}

	@Override
	public AlertDialog.Builder setMessage(int messageId) {
		setMessageResId(messageId);
		return this;
	}
	
	@Override
	public AlertDialog.Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
		return super.setNegativeButton(text, listener);
	}
	
	@Override
	public AlertDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
		return super.setPositiveButton(text, listener);
	}
	
	@Override
	public AlertDialog.Builder setTitle(CharSequence text) {
		setTitleText(text);
		return this;
	}
	
	@Override
	public AlertDialog show() {
		// If no title text was set, the whole top panel is removed with GONE so the dialog does
		// not reserve space for an empty header.
		if(titleView.getText().equals("")) {
			root.findViewById(R.id.topPanel).setVisibility(View.GONE);
		}
		return super.show();
	}

	@Override
	public android.app.AlertDialog.Builder setIcon(Drawable drawable) {
		setIconDrawable(drawable);
		return this;
	}

	@Override
	public android.app.AlertDialog.Builder setMessage(CharSequence text) {
		setMessageText(text);
		return this;
	}
}
