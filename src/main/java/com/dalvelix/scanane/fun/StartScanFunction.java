/*
 * Starts a camera scan from four integer arguments x, y, width and height, where -1 width or
 * height fills the screen; other argument counts are silently ignored.
 */
package com.dalvelix.scanane.fun;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.dalvelix.scanane.ScanContext;

public class StartScanFunction implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		try {
			if (args.length == 4) {
				int x = args[0].getAsInt();
				int y = args[1].getAsInt();
				int w = args[2].getAsInt();
				int h = args[3].getAsInt();
				((ScanContext) context).getScanManager().startScan(x, y, w, h);
			}
		} catch (Exception e) {
			Log.e("FRE", "Error in " + this.getClass().getSimpleName(), e);
		}

		return null;
	}

}
