/*
 * Checks the plug-in's billing wrapper under Robolectric. Each test puts a fresh
 * PayWrapper_AllInOne in the activity's static field and launches the activity. It calls the
 * wrapper from a separate thread as game scripts would, then reads what reached the game from the
 * UnityPlayer stub's log and what the billing stubs logged. Billing results are also fed straight
 * into the wrapper's listener methods.
 */
package com.dorlevia.cityevil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.talsavel.tools.ToastUtil;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Each job of shared/jobs.md as the game runs it: calls from the game's own thread, answers read from the engine's log. */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {
	static final String CHINA_MOBILE = "460001234567890";
	static final String CHINA_UNICOM = "460011234567890";

	Application app = RuntimeEnvironment.getApplication();
	Activity activity;
	PayWrapper_AllInOne pay;

	@Before
	public void startGame() {
		// The static field survives a new activity, so a fresh wrapper goes in first to keep
		// billing state from leaking between tests.
		CustomUnityPlayerActivity.payWrapperAllInOne = new PayWrapper_AllInOne();
		pay = CustomUnityPlayerActivity.payWrapperAllInOne;
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// With no launcher activity in the manifest, launch is null and this line throws.
		assertEquals(CustomUnityPlayerActivity.class.getName(), launch.getComponent().getClassName());
		activity = Robolectric.buildActivity(CustomUnityPlayerActivity.class, launch).setup().get();
	}

	/**
	 * Runs the script on a thread other than the test's and waits for it. It then drains the main
	 * looper so work the script posted there has run before any assertion. An exception in the
	 * script ends only that thread and shows up as missing log lines.
	 */
	void fromGame(Runnable script) throws InterruptedException {
		Thread unity = new Thread(script);
		unity.start();
		unity.join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The id must be in place before Unity_Init reads it.
	 */
	void initWithImsi(String imsi) throws InterruptedException {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId(imsi);
		fromGame(pay::Unity_Init);
	}

	static List<String> logs(String tag) {
		List<String> lines = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			lines.add(item.msg);
		}
		return lines;
	}

	static String lastMessage() {
		List<String> messages = logs("UnityPlayer");
		return messages.isEmpty() ? null : messages.get(messages.size() - 1);
	}

	@Test
	public void startingTheGameSetsUpThePlayer() {
		assertSame(activity, UnityPlayer.currentActivity);
	}

	@Test
	public void billingOnChinaMobileReturnsOperatorAndChannel() throws Exception {
		initWithImsi(CHINA_MOBILE);
		assertEquals(List.of("ALLINONE.Handler_ReturnOperatorName: ChinaMobile",
				"ALLINONE.Handler_ReturnChannelId: YOUR_MM_CHANNEL_ID"), logs("UnityPlayer"));
		assertEquals(List.of("clearCache", "setAppInfo YOUR_MM_APP_ID", "init"), logs("MMPurchase"));
	}

	@Test
	public void operatorIsChosenByImsi() throws Exception {
		// A 46009 prefix is expected to give Unknown, while a short id, a non-Chinese id and null
		// all give ChinaMobile.
		String[][] cases = { { "460021234567890", "ChinaMobile" }, { "460031234567890", "ChinaMobile" },
				{ "460061234567890", "ChinaUnicom" }, { "460091234567890", "Unknown" },
				{ "46000123", "ChinaMobile" }, { "310150123456789", "ChinaMobile" }, { null, "ChinaMobile" } };
		for (String[] c : cases) {
			// Logs pile up across iterations, and get(0) must see this case's first line.
			ShadowLog.clear();
			initWithImsi(c[0]);
			assertEquals(c[0], "ALLINONE.Handler_ReturnOperatorName: " + c[1], logs("UnityPlayer").get(0));
		}
	}

	@Test
	public void orderOnChinaMobilePaysWithTwoDigitCode() throws Exception {
		initWithImsi(CHINA_MOBILE);
		fromGame(() -> pay.Unity_Order(3, false));
		fromGame(() -> pay.Unity_Order(10, true));
		// The first three MMPurchase lines come from init, so the two orders are entries 3 and 4.
		// Each pay code is the app id plus the index in two digits, so 3 gives 03.
		assertEquals(List.of("order YOUR_MM_APP_ID03", "order YOUR_MM_APP_ID10"),
				logs("MMPurchase").subList(3, 5));
		// The stub always answers 401, which reaches the game as a cancel.
		assertEquals("ALLINONE.Handler_PayCancelled: Pay cancelled：no payment made", lastMessage());
	}

	@Test
	public void orderOnChinaUnicomPaysWithThreeDigitCode() throws Exception {
		initWithImsi(CHINA_UNICOM);
		assertEquals("ALLINONE.Handler_ReturnOperatorName: ChinaUnicom", lastMessage());
		for (int index : new int[] { 9, 10, 100 }) {
			fromGame(() -> pay.Unity_Order(index, false));
		}
		// Indexes are padded to three digits: 9 gives 009, and 100 stays 100.
		assertEquals(List.of("initSDK 1", "pay 009", "pay 010", "pay 100"), logs("UnicomUtils"));
		assertEquals("ALLINONE.Handler_PayCancelled: Pay cancelled：no payment made", lastMessage());
	}

	@Test
	public void noOrderBeforeBillingOrOnUnknownOperator() throws Exception {
		fromGame(() -> pay.Unity_Order(1, false));
		initWithImsi("460091234567890");
		fromGame(() -> pay.Unity_Order(1, false));
		// An Unknown operator gets no channel id line, unlike China Mobile.
		assertEquals(List.of("ALLINONE.Handler_ReturnOperatorName: Unknown"), logs("UnityPlayer"));
		assertTrue(logs("MMPurchase").isEmpty() && logs("UnicomUtils").isEmpty());
	}

	@Test
	public void mmResultsReachTheGame() {
		HashMap<String, String> order = new HashMap<>();
		order.put("OrderId", "A17");
		// Codes 102 and 104 both count as success, with the order id taken from the OrderId entry,
		// or null when there is no map. Code 203 shows error 203, the text Purchase.getReason
		// gives an unlisted code.
		pay.onBillingFinish(102, order);
		assertEquals("ALLINONE.Handler_PaySucceed: Pay succeed. orderid = A17", lastMessage());
		pay.onBillingFinish(104, null);
		assertEquals("ALLINONE.Handler_PaySucceed: Pay succeed. orderid = null", lastMessage());
		pay.onBillingFinish(401, null);
		assertEquals("ALLINONE.Handler_PayCancelled: Pay cancelled：no payment made", lastMessage());
		pay.onBillingFinish(203, null);
		assertEquals("ALLINONE.Handler_PayFailed: Pay failed：error 203", lastMessage());
	}

	@Test
	public void unicomResultsReachTheGame() {
		// Flag 9 is expected to mean success, 2 failure and 3 cancel; only the last two pass the
		// description on.
		pay.PayResult("001", 9, "ok");
		assertEquals("ALLINONE.Handler_PaySucceed: Pay succeed. orderid = null", lastMessage());
		pay.PayResult("001", 2, "no credit");
		assertEquals("ALLINONE.Handler_PayFailed: Pay failed：no credit", lastMessage());
		pay.PayResult("001", 3, "user quit");
		assertEquals("ALLINONE.Handler_PayCancelled: Pay cancelled：user quit", lastMessage());
	}

	@Test
	public void clearCacheOnlyOnChinaMobile() throws Exception {
		initWithImsi(CHINA_MOBILE);
		fromGame(pay::Unity_ClearCache);
		// Init itself starts with clearCache, so the fourth line is the one from Unity_ClearCache.
		assertEquals(List.of("clearCache", "setAppInfo YOUR_MM_APP_ID", "init", "clearCache"), logs("MMPurchase"));
		ShadowLog.clear();
		initWithImsi(CHINA_UNICOM);
		fromGame(pay::Unity_ClearCache);
		assertTrue(logs("MMPurchase").isEmpty());
	}

	@Test
	public void channelIdIsReadFromMmiapXml() throws Exception {
		assertEquals("YOUR_MM_CHANNEL_ID", pay.LoadChannelID(activity));
		// new File accepts only a file: URI, so the resource must sit unpacked on disk.
		File file = new File(PayWrapper_AllInOne.class.getResource("/mmiap.xml").toURI());
		File hidden = new File(file.getPath() + ".hidden");
		assertTrue(file.renameTo(hidden));
		try {
			assertNull(pay.LoadChannelID(activity));
			initWithImsi(CHINA_MOBILE);
			assertEquals("ALLINONE.Handler_ReturnChannelId: default", lastMessage());
		} finally {
			// Put back even on failure so later tests still find the file.
			hidden.renameTo(file);
		}
	}

	@Test
	public void toastShowsOnTheUiThread() throws Exception {
		fromGame(() -> ToastUtil.ShowToast(activity, "Saved", Toast.LENGTH_LONG));
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
	}
}
