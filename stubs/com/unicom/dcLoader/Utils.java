// Stand-in for China Unicom's billing SDK (a billing service, not rebuilt): it takes no payment,
// so every order answers unpaid. Each call is logged.
package com.unicom.dcLoader;

import android.content.Context;
import android.util.Log;

public class Utils {
	public interface UnipayPayResultListener {
		void PayResult(String paycode, int flag, String desc);
	}

	private static final String TAG = "UnicomUtils";
	private static final Utils instance = new Utils();

	public static Utils getInstances() {
		return instance;
	}

	public void initSDK(Context context, int mode) {
		Log.i(TAG, "initSDK " + mode);
	}

	public void pay(Context context, String payCode, UnipayPayResultListener listener) {
		Log.i(TAG, "pay " + payCode);
		listener.PayResult(payCode, 3, "no payment made");
	}
}
