package com.oblatia.laputasuegra.util;

import android.content.Context;
import android.support.v7.app.AlertDialog;

public class UtilsDialogs {

	/**
	 * Takes string resource ids and resolves them with the given context.
	 */
	public static void showOkDialog(Context context, int title, int message) {
		showOkDialog(context, context.getString(title), context.getString(message));
	}

	/**
	 * A dialog with the title, the message and an OK button that closes it.
	 */
	public static void showOkDialog(Context context, String title, String message) {
		// A null listener on OK just closes the dialog.
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
