// Stand-in for China Mobile's MM billing SDK (a billing service, not rebuilt): it takes no payment,
// so every order answers unpaid. Each call is logged.
package mm.purchasesdk;

import android.content.Context;
import android.util.Log;

/**
 * init reports INIT_OK only after setAppInfo stored a non-null id and key; every order reports
 * ORDER_CANCELLED with a null result map.
 */
public class Purchase {
	public static final int INIT_OK = 100;
	public static final int INIT_NO_APP_INFO = 110;
	public static final int ORDER_CANCELLED = 401;

	private static final String TAG = "MMPurchase";
	private static final Purchase instance = new Purchase();

	private String appId;
	private String appKey;

	public static Purchase getInstance() {
		return instance;
	}

	public void setAppInfo(String appId, String appKey) {
		Log.i(TAG, "setAppInfo " + appId);
		this.appId = appId;
		this.appKey = appKey;
	}

	public void init(Context context, OnPurchaseListener listener) {
		Log.i(TAG, "init");
		listener.onInitFinish(appId != null && appKey != null ? INIT_OK : INIT_NO_APP_INFO);
	}

	public void order(Context context, String payCode, OnPurchaseListener listener) {
		Log.i(TAG, "order " + payCode);
		listener.onBillingFinish(ORDER_CANCELLED, null);
	}

	public void clearCache(Context context) {
		Log.i(TAG, "clearCache");
	}

	public static String getReason(int code) {
		switch (code) {
		case INIT_NO_APP_INFO:
			return "app info not set";
		case ORDER_CANCELLED:
			return "no payment made";
		default:
			return "error " + code;
		}
	}
}
