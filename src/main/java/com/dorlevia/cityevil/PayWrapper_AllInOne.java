/*
 * Bridges Unity script calls to carrier SMS billing SDKs and reports results back to the Unity
 * object "ALLINONE" through UnitySendMessage. The Unity_* methods only post Messages to handler,
 * so Init, Order and ClearCache run on the handler's thread instead of the caller's. Init must run
 * first: it picks an operator from the SIM's IMSI, creates the matching SDK object and, for
 * Unicom, enables ordering at once. For China Mobile, ordering stays disabled until the SDK calls
 * onInitFinish with success. The two SDKs report payment results through different callbacks,
 * onBillingFinish and PayResult, which map onto the same succeed, failed and cancelled handlers in
 * Unity.
 */
package com.dorlevia.cityevil;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.unicom.dcLoader.Utils;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PayWrapper_AllInOne implements OnPurchaseListener,
		Utils.UnipayPayResultListener {
	
	/**
	 * Classpath resource that LoadChannelID parses for the channel id after China Mobile init
	 * succeeds.
	 */
	private static final String MM_CHANNEL_FILE = "mmiap.xml";
	private static final String MM_APPID = "YOUR_MM_APP_ID";
	private static final String MM_APPKEY = "YOUR_MM_APP_KEY";
	
	public enum OperatorType {
		ChinaMobile,
		ChinaUnicom,
		ChinaTelecom,
		Unknown
	}
	
	// ===================unity3D Message Define =====================
	
	static final int MsgType_Instance = 1000;
	/**
	 * Values for Message.what. The handler has no case for MsgType_Instance, so such a message
	 * would only reach super.handleMessage.
	 */
	static final int MsgType_Init = 1001;
	static final int MsgType_Order = 1002;
	static final int MsgType_ClearCache = 1003;

	// ===============Public Functions
	public void Unity_Init() {
		Message msg = new Message();
		msg.what = MsgType_Init;
		handler.sendMessage(msg);
	}
	
	/**
	 * Message carries only ints, so isRepeat is packed into arg2 as 1 or 0, and handler unpacks
	 * it.
	 */
	public void Unity_Order(int orderIdx, boolean isRepeat) {
		Message msg = new Message();
		msg.what = MsgType_Order;
		msg.arg1 = orderIdx;
		if (isRepeat) {
			msg.arg2 = 1;
		} else {
			msg.arg2 = 0;
		}
		handler.sendMessage(msg);
	}
	
	public void Unity_ClearCache() {
		Message msg = new Message();
		msg.what = MsgType_ClearCache;
		handler.sendMessage(msg);
	}
	
	

	// ===================Other Functions============================
	public PayWrapper_AllInOne() {}
	
	// ===========================handler message

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A Handler built without a Looper binds to the looper of the thread that constructs
			// it, so every SDK call below runs on that thread.
			switch(msg.what) {
			case MsgType_Init:
				Init();
				break;
				
			case MsgType_Order:
				if (msg.arg2 == 1) {
					Order(msg.arg1, true);
				}
				else {
					Order(msg.arg1, false);
				}
				
				break;
				
			case MsgType_ClearCache:
				ClearCache();
				break;
			}
			
			super.handleMessage(msg);
		}
	};
	
	// =======================Member Variables==============================
	
	Context mContext;
	
	/**
	 * Starts as Unknown, so Order and ClearCache do nothing until Init has run.
	 */
	OperatorType mOpType = OperatorType.Unknown;
	/**
	 * Gates Order. Only Unicom init and a successful China Mobile onInitFinish set it.
	 */
	boolean mOrderable = false;
	
	Purchase mPurMM;
	Utils mPurUniPay;

	private String channelID = "default";
	
	// =======================Functions===============================
	// 获取利用imsi运营商种类
	private OperatorType GetOperatorTypeForSim() {
		// Null IMSIs, IMSIs without the 460 prefix and 460 IMSIs whose length is not 15 all fall
		// back to ChinaMobile. Only a 15-digit 460 IMSI with an unmatched prefix yields Unknown.
		String imsi = "";
		TelephonyManager tm = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			imsi = tm.getSubscriberId();
		}
		if (imsi == null) {
			return OperatorType.ChinaMobile;
		}

		if (imsi.startsWith("460")) {
			if (imsi.length() == 15) {
				if (imsi.startsWith("46000") || imsi.startsWith("46002")
						|| imsi.startsWith("46007")) {
					return OperatorType.ChinaMobile;
				} else if (imsi.startsWith("46001") || imsi.startsWith("46006")) {
					return OperatorType.ChinaUnicom;
				} else if (imsi.startsWith("46003") || imsi.startsWith("46005")) {
					// Telecom SIMs are routed through the China Mobile payment path
					return OperatorType.ChinaMobile;
				} else {
					return OperatorType.Unknown;
				}
			}
		} else {
			return OperatorType.ChinaMobile;
		}

		return OperatorType.ChinaMobile;
	}
	
	void Init() {
		// mContext is only assigned here, so Order, ClearCache and LoadChannelID depend on Init
		// having run.
		mContext = UnityPlayer.currentActivity;
		
		mOpType = GetOperatorTypeForSim();
		
		switch (mOpType) {
		case ChinaMobile:
			UnityPlayer.UnitySendMessage("ALLINONE",
					"Handler_ReturnOperatorName", "ChinaMobile");
			
			mPurMM = Purchase.getInstance();
			// The cache is cleared before setAppInfo and init. Any SDK exception is only printed,
			// and mOrderable then stays false.
			mPurMM.clearCache(mContext);
			// 计费SDK初始化，请保证在游戏主界面（主线程）上调用本方法
			try {
				mPurMM.setAppInfo(MM_APPID, MM_APPKEY);
				mPurMM.init(mContext, this);
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			break;
		case ChinaUnicom:
			UnityPlayer.UnitySendMessage("ALLINONE",
					"Handler_ReturnOperatorName", "ChinaUnicom");

			mPurUniPay = Utils.getInstances();
			try {
				mPurUniPay.initSDK(mContext, 1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Unicom ordering is enabled right after initSDK, even if it threw.
			mOrderable = true;
			break;
			
		case ChinaTelecom:
			UnityPlayer.UnitySendMessage("ALLINONE",
					"Handler_ReturnOperatorName", "ChinaTelecom");
			break;
			
		default :
			UnityPlayer.UnitySendMessage("ALLINONE",
					"Handler_ReturnOperatorName", "Unknown");
			break;
		}
		
	}
	
	void Order(int orderIdx, boolean isRepeat) {
		if (!mOrderable) {
			return;
		}
		
		// Pay codes are built by zero-padding orderIdx.
		String strPayCode = "";
		
		switch(mOpType) {
		case ChinaMobile:
			// China Mobile code: MM_APPID plus two digits, e.g. 5 gives MM_APPID + "05" and 12
			// gives MM_APPID + "12".
			strPayCode += MM_APPID;
			if (orderIdx < 10) {
				strPayCode += "0" + orderIdx;
			}
			else {
				strPayCode += orderIdx;
			}
			mPurMM.order(mContext, strPayCode, this);
			break;
			
		case ChinaUnicom:
			// Unicom code is three digits, e.g. 5 gives "005", 42 gives "042" and 123 gives "123".
			if ( orderIdx < 10) {
				strPayCode += "00" + orderIdx;
			}
			else if (orderIdx < 100) {
				strPayCode += "0" + orderIdx;
			}
			else {
				strPayCode += orderIdx;
			}
			mPurUniPay.pay(mContext, strPayCode, this);
			break;
			
		default :
			break;
		}
	}
	
	void ClearCache() {

		// Only the China Mobile SDK is given a cache to clear. mPurMM exists here because mOpType
		// is ChinaMobile only after Init.
		switch(mOpType) {
		case ChinaMobile:
			mPurMM.clearCache(mContext);
			break;
			
		default :
			break;
			
		}
	}
	


	// =======================SMSMM callback==============================

	@SuppressWarnings({ "rawtypes" })
	@Override
	public void onBillingFinish(int code, HashMap result) {
		// 401 is treated as cancellation, 102 and 104 as success, and every other code as failure,
		// with the SDK's reason text attached.
		if (code == 401){
			String reason = "Pay cancelled：" + Purchase.getReason(code);
			
			UnityPlayer.UnitySendMessage("ALLINONE",
					"Handler_PayCancelled", reason);
		} else if (code == 102 || code == 104) {
			String orderid = null;
			if (result != null) {
				// The order id is taken from the "OrderId" key. It stays null when result is null.
				orderid = (String) result.get("OrderId");
			}
			String reason = "Pay succeed. orderid = " + orderid;
			UnityPlayer.UnitySendMessage("ALLINONE",
					"Handler_PaySucceed", reason);
			
		} else {
			String reason = "Pay failed：" + Purchase.getReason(code);
			UnityPlayer.UnitySendMessage("ALLINONE",
					"Handler_PayFailed", reason);
			
		}
		
	}

	@Override
	public void onInitFinish(int code) {
		// Only code 100 enables ordering and reports a channel id. Other codes leave mOrderable
		// false and send nothing to Unity.
		if (code == 100) {
			mOrderable = true;
			
			String channleID = LoadChannelID(mContext);
			if (channleID == null) {
				// A missing resource or a parse failure still sends "default" to Unity.
				channleID = "default";
			}
			
			UnityPlayer.UnitySendMessage("ALLINONE",
					"Handler_ReturnChannelId", channleID);
		}
	}

	// ====================WOSDK CallBack================
	@Override
	public void PayResult(String paycode, int flag, String desc) {
		String orderid = null;

		// Flag 9 is treated as success, 2 as failure and 3 as cancellation. Other flags send
		// nothing to Unity.
		switch(flag) {
		case 9:
			String reason = "Pay succeed. orderid = " + orderid;
			
			UnityPlayer.UnitySendMessage("ALLINONE",
					"Handler_PaySucceed", reason);
			
			break;
			
		case 2:
			reason = "Pay failed：" + desc;
			
			UnityPlayer.UnitySendMessage("ALLINONE",
					"Handler_PayFailed", reason);
			
			break;
			
		case 3:
			reason = "Pay cancelled：" + desc;
			
			UnityPlayer.UnitySendMessage("ALLINONE",
					"Handler_PayCancelled", reason);
			
			break;
		}
	}

	
	
	
	// =============Other CallBack Functions===========================	

	@Override
	public void onAfterApply() {

	}

	@Override
	public void onAfterDownload() {

	}

	@Override
	public void onBeforeApply() {

	}

	@Override
	public void onBeforeDownload() {

	}
	
	@Override
	public void onQueryFinish(int code, HashMap result) {


	}

	@Override
	public void onUnsubscribeFinish(int code) {

	}
	
	// ======================Other Functions========================
	// 从类路径资源文件中读数据
	public String getResFileContent(Context context, String filename) {
		// The resource is loaded from the classpath of the context's class loader. Lines are
		// joined without separators, and an IOException or a missing resource gives null.
		InputStream is = context.getClass().getClassLoader()
				.getResourceAsStream(filename);
		if (is != null) {
			StringBuilder builder = new StringBuilder();
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(is));
			try {
				while (bufferedReader.ready()) {
					String content = bufferedReader.readLine();
					builder.append(content);
				}
				bufferedReader.close();
			} catch (IOException e) {
				return null;
			}

			return builder.toString();
		}
		return null;
	}
	// 读取游戏渠道ID
	public String LoadChannelID(Context context) {
		String channleID = null;
		String channleStr = getResFileContent(context, MM_CHANNEL_FILE);
		if (channleStr == null) {
			return null;
		}
		try {
			XmlPullParserFactory pullParserFactory = XmlPullParserFactory
					.newInstance();
			XmlPullParser xmlPullParser = pullParserFactory.newPullParser();
			ByteArrayInputStream stream = new ByteArrayInputStream(
					channleStr.getBytes());
			xmlPullParser.setInput(stream, "utf-8");
			int eventType = xmlPullParser.getEventType();
			// Each <channel> element overwrites channleID, so the last one in the document wins.
			// Without one, the result is null.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String nodeName = xmlPullParser.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if ("channel".equals(nodeName)) {
						channleID = xmlPullParser.nextText();
					}
				}

				eventType = xmlPullParser.next();
			}

		} catch (XmlPullParserException | IOException e) {
			return null;
		}

		return channleID;
	}
}
