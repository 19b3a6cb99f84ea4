package com.valnetix.util.android;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

public class DialogUtils {

	/**
	 * Shows the HTML rendered, its links clickable, with a button that closes it.
	 */
	public static void showHTMLDialog(Context context, String html) {
		final AlertDialog dialog = new AlertDialog.Builder(context)
				.setMessage(Html.fromHtml(html))
				.setPositiveButton(android.R.string.ok, null)
				.show();
		((TextView) dialog.findViewById(android.R.id.message))
				.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
