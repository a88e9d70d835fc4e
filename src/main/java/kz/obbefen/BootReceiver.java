/*
 * Builds two ad controllers, one for each section id, and asks each to load its notification when
 * any broadcast arrives; nothing is read from the intent.
 */
package kz.obbefen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pad.android.xappad.AdController;

public class BootReceiver extends BroadcastReceiver {

	// loads the ad notifications when the broadcast is received
	@Override
	public void onReceive(Context context, Intent intent) {
		AdController adNot = new AdController(context, "YOUR_AD_SECTION_ID_1");
		adNot.loadNotification();
		AdController adNot1 = new AdController(context, "YOUR_AD_SECTION_ID_2");
		adNot1.loadNotification();

	}
}
