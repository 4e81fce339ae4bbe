/*
 * Holds the extension's native functions and its camera scanner. getFunctions maps each
 * ActionScript-visible name to a function object, and those objects reach the camera only through
 * getScanManager. That method creates the manager on first use and returns the same one
 * afterwards, so a scan started by startScan can later be stopped, lit or inspected by the other
 * functions on this context.
 */
package com.dalvelix.scanane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.dalvelix.scanane.activity.CameraScanManager;
import com.dalvelix.scanane.fun.ImageScanFunction;
import com.dalvelix.scanane.fun.LightFunction;
import com.dalvelix.scanane.fun.StartScanFunction;
import com.dalvelix.scanane.fun.StopScanFunction;
import com.dalvelix.scanane.fun.VibrateFunction;

import java.util.HashMap;
import java.util.Map;

public class ScanContext extends FREContext {
	private CameraScanManager m_scanManager;

	@Override
	public void dispose() {
	}

	@Override
	public Map<String, FREFunction> getFunctions() {
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();

		functionMap.put("startScan", new StartScanFunction());
		functionMap.put("stopScan", new StopScanFunction());
		functionMap.put("imageScan", new ImageScanFunction());
		functionMap.put("vibrate", new VibrateFunction());
		functionMap.put("light", new LightFunction());

		return functionMap;
	}

	/**
	 * Lazy creation means stopScan or light called before any startScan still builds a manager.
	 */
	public CameraScanManager getScanManager() {
		if (this.m_scanManager == null) {
			this.m_scanManager = new CameraScanManager(this);
		}
		return this.m_scanManager;
	}
}
