// Stand-in for the ad SDK, which no registry here serves: it shows no ad, it only logs the section.
package com.pad.android.xappad;

import android.content.Context;
import android.util.Log;

public class AdController {

	private final String sectionId;

	public AdController(Context context, String sectionId) {
		this.sectionId = sectionId;
	}

	public void loadNotification() {
		Log.i("AdController", "loadNotification " + sectionId);
	}
}
