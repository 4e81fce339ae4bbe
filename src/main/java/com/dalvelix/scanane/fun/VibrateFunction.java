package com.dalvelix.scanane.fun;

import android.content.Context;
import android.os.Vibrator;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/**
 * Vibrates for time milliseconds after a 10 ms delay.
 */
public class VibrateFunction implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		try {
			int time = args[0].getAsInt();
			int repeat = args[1].getAsInt();
			Vibrator mVibrator = (Vibrator) context.getActivity()
					.getSystemService(Context.VIBRATOR_SERVICE);

			long[] pattern = new long[] { 10, time };
			// repeat is the Android repeat index: -1 plays once, and 0 or 1 loops from that pattern
			// entry until cancelled.
			mVibrator.vibrate(pattern, repeat);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}
}
