/*
 * Shows a toast from any thread by posting it to the activity's UI thread.
 */
package com.talsavel.tools;

import android.app.Activity;
import android.widget.Toast;

public class ToastUtil {
	public static void ShowToast(final Activity act, final String text, final int len) {
		act.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(act, text, len).show();
			}
		});
	}
}
