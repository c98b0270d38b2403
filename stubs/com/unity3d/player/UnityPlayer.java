// Stand-in for the Unity engine's player (the host that loads this plug-in): only the members the plug-in uses.
// UnitySendMessage stands for the engine handing a message to a game object's method; it logs it.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("UnityPlayer", gameObject + "." + method + ": " + message);
	}
}
