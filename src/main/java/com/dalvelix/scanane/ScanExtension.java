/*
 * Creates the extension context and publishes it to EventDispatch so camera callbacks can send
 * events; dispose disposes that context and clears the reference.
 */
package com.dalvelix.scanane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class ScanExtension implements FREExtension {

	@Override
	public FREContext createContext(String context_type) {
		
		ScanContext context = new ScanContext();
		// Each call replaces the shared reference, so events go to the most recently created
		// context.
		EventDispatch.context = context;
		return context;
	}

	@Override
	public void dispose() {
		if (EventDispatch.context != null)
			EventDispatch.context.dispose();
		EventDispatch.context = null;
	}

	@Override
	public void initialize() {

	}

}
