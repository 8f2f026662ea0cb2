/*
 * Plain stand-in for the C2DM push-messaging client library, whose push service can't be had
 * here. register does the service's part: it makes a registration id and hands it to the app's
 * C2DMReceiver service in a REGISTRATION intent.
 */
package com.google.android.c2dm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class C2DMessaging {
	public static void register(Context context, String senderId) {
		Intent intent = new Intent(C2DMBaseReceiver.REGISTRATION);
		intent.setClassName(context, context.getPackageName() + ".C2DMReceiver");
		intent.putExtra("registration_id", UUID.randomUUID().toString().replace("-", ""));
		context.startService(intent);
	}
}
