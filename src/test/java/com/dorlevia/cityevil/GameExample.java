/*
 * Runs one play-through to read, not to check. It gives the emulated phone a subscriber id and
 * launches CustomUnityPlayerActivity through the app's launch intent. It then drives the wrapper
 * that the activity exposes statically through init, an order and a cache clear, and shows a
 * toast. Nothing is asserted: log lines under the engine and billing tags, and the latest toast,
 * are printed.
 */
package com.dorlevia.cityevil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.talsavel.tools.ToastUtil;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: does the game's part. Robolectric is the Android host; the device gets a SIM with the IMSI
 * from -Dimsi, then the game calls what its scripts call and this prints what it receives.
 * mvn -q test -Dtest=GameExample -Dimsi=460011234567890 -Dorder=3
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
	@Test
	public void play() {
		Application app = RuntimeEnvironment.getApplication();
		// Set before Unity_Init, which picks the operator from it.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setSubscriberId(System.getProperty("imsi", "460001234567890"));
		Activity activity = Robolectric.buildActivity(CustomUnityPlayerActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();

		PayWrapper_AllInOne pay = CustomUnityPlayerActivity.payWrapperAllInOne;
		pay.Unity_Init();
		// Without a numeric -Dorder the index is 1.
		pay.Unity_Order(Integer.getInteger("order", 1), false);
		pay.Unity_ClearCache();
		ToastUtil.ShowToast(activity, "Welcome", Toast.LENGTH_SHORT);
		// Runs work posted to the main thread, such as the toast, before the logs are read.
		shadowOf(Looper.getMainLooper()).idle();

		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (Arrays.asList("UnityPlayer", "MMPurchase", "UnicomUtils").contains(item.tag)) {
				System.out.println(item.tag + ": " + item.msg);
			}
		}
		System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
	}
}
