/*
 * Turns the camera torch on or off from one boolean argument, doing nothing for any other argument
 * count and logging failures instead of throwing.
 */
package com.dalvelix.scanane.fun;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.dalvelix.scanane.ScanContext;

public class LightFunction implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		try {
			if (args.length == 1) {
				Boolean open	= args[0].getAsBool();
				
				((ScanContext) context).getScanManager().light(open);
			}
		} catch (Exception e) {
			Log.e("FRE", "Error in " + this.getClass().getSimpleName(), e);
		}
		
		return null;
	}

}
