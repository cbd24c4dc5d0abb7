package com.belsaro.mdc.android.support.barcode.intentbarcode;

import com.belsaro.android.lib.model.JSONModel;

/**
 * How the scanner app hands over a code: the action of its broadcast intent and the name of the
 * extra that holds the code, e.g. {"action":"com.scanner.ACTION_BARCODE","extra":"barcode_data"}.
 */
public class IntentBarcodeParams extends JSONModel {

    private String action = "";
    private String extra = "";

    public String getAction() {
        return action == null ? "" : action.trim();
    }

    public String getExtra() {
        return extra == null ? "" : extra.trim();
    }
}
