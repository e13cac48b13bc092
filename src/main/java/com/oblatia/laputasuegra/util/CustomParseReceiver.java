/*
 * Customizes Parse push notifications by picking the small icon: a dedicated drawable on Lollipop
 * (API 21) or later, the launcher mipmap on older versions.
 */
package com.oblatia.laputasuegra.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.oblatia.laputasuegra.R;
import com.parse.ParsePushBroadcastReceiver;

public class CustomParseReceiver extends ParsePushBroadcastReceiver {

	@Override
	protected int getSmallIconId(Context context, Intent intent) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.notification_icon_lollipop_xhdpi
				: R.mipmap.ic_launcher;
	}
}
