/*
 * Registers a React Native module named CryptoModule that adds only its name to the base class's
 * listener, event and constants behaviour.
 */
package com.belsaro.mdc.android.modules;

import com.facebook.react.bridge.ReactApplicationContext;
import com.belsaro.mdc.android.gui.FrmMdcApp;

public class CryptoModuleMdcReact extends AModuleMdcReact {

	// Constants
	public static final String NAME = "CryptoModule";
	public static final String TAG  = "UTIL_MODULE";

	public CryptoModuleMdcReact(ReactApplicationContext reactContext, FrmMdcApp frmMdcApp, String moduleName) {
		super(reactContext, frmMdcApp, moduleName);
	}
	

	@Override
	public String getName() {
		return NAME;
	}
}
