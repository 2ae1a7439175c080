/*
 * Receives phone-state broadcasts and keeps only the delivering context in a field; the telephony
 * action it listens for is exposed as a constant.
 */
package com.obtania.app.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

public class PhoneStateReceiver extends BroadcastReceiver {

	Context mContext;
	public static final String BROADCAST = TelephonyManager.ACTION_PHONE_STATE_CHANGED;

	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
	}
}
