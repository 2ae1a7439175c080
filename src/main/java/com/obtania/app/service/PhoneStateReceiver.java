package com.obtania.app.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for the phone state broadcast named in BROADCAST.
 */
public class PhoneStateReceiver extends BroadcastReceiver {

	Context mContext;
	public static final String BROADCAST = "android.intent.action.PHONE_STATE";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Keeps the receiving context; the intent and its call state are not read.
		mContext = context;
	}
}
