/*
 * Forwards scan events to the shared extension context, which ScanExtension sets and clears; with
 * no context the event is only logged and dropped.
 */
package com.dalvelix.scanane;

import android.util.Log;

import com.adobe.fre.FREContext;

public class EventDispatch {

	public static String SCAN_OK = "SCAN_OK";
	public static FREContext context;

	public static void dispatch(String eventType, String payload) {

		if (context != null) {
			context.dispatchStatusEventAsync(eventType, payload);
			Log.i("SCAN", "EVENT :" + eventType);
		} else {
			Log.i("SCAN", "context is null," + eventType);
		}
	}

}
