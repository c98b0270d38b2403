/*
 * Hosts the Unity player and gives the game one shared, static PayWrapper_AllInOne that it calls
 * for carrier billing.
 */
package com.dorlevia.cityevil;

import android.content.Context;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

public class CustomUnityPlayerActivity extends UnityPlayerActivity {
	

	
	public static PayWrapper_AllInOne payWrapperAllInOne = new PayWrapper_AllInOne();

	private Context mContext;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		mContext = this;
	}
	
}
