/*
 * Stops any running scan and removes its preview, taking no arguments; errors are logged and null
 * is always returned.
 */
package com.dalvelix.scanane.fun;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.dalvelix.scanane.ScanContext;

public class StopScanFunction implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		try {
			((ScanContext) context).getScanManager().stopScan();
		} catch (Exception e) {
			Log.e("FRE", "Error in " + this.getClass().getSimpleName(), e);
		}

		return null;
	}

}
