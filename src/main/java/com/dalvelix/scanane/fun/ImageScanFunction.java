/*
 * Turns a decoded ARGB bitmap into one luminance byte per pixel and passes it to the scan manager
 * held by the calling ScanContext. Any exception, including an undecodable file whose null bitmap
 * throws, is logged, and null is returned in every case.
 */
package com.dalvelix.scanane.fun;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.dalvelix.scanane.EventDispatch;
import com.dalvelix.scanane.ScanContext;

import net.sourceforge.zbar.Image;

/**
 * Decodes the image file named by the one argument and reports the first code as SCAN_OK.
 */
public class ImageScanFunction implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		try {
			Bitmap bitmap = BitmapFactory.decodeFile(args[0].getAsString());
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			int[] pixels = new int[w * h];
			bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
			// Y800: one grey byte per pixel.
			byte[] grey = new byte[w * h];
			for (int i = 0; i < pixels.length; i++) {
				int c = pixels[i];
				// Luma weights 0.299, 0.587 and 0.114 in integer thousandths, with alpha ignored;
				// for example, pure red (255,0,0) gives 76245/1000 = 76.
				grey[i] = (byte) ((Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000);
			}
			Image image = new Image(w, h, "Y800");
			image.setData(grey);

			String[] codes = ((ScanContext) context).getScanManager().scanImage(image);
			// A null result dispatches no event.
			if (codes != null) {
				EventDispatch.dispatch(EventDispatch.SCAN_OK, codes[0]);
			}
		} catch (Exception e) {
			Log.e("FRE", "Error in " + this.getClass().getSimpleName(), e);
		}

		return null;
	}

}
