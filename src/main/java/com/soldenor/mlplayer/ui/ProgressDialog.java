/*
 * Wraps the platform progress dialog with a static show method. It builds the dialog, applies the
 * title, message, indeterminate mode, cancelable flag and cancel listener, shows it, and returns
 * it so the caller can dismiss it later.
 */
package com.soldenor.mlplayer.ui;

import android.content.Context;
import android.content.DialogInterface;

/**
 * The app's modal "please wait" dialog.
 */
public class ProgressDialog extends android.app.ProgressDialog {

	public ProgressDialog(Context context) {
		super(context);
	}

	public static ProgressDialog show(Context context, CharSequence title, CharSequence message,
			boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		dialog.show();
		return dialog;
	}
}
