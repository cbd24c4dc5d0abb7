/*
 * Builds ModuleException values tagged with the beacon domain string. It either delegates to the
 * shared generic factory in ModuleErrors or pairs the fixed permission-denied code with its fixed
 * message.
 */
package com.belsaro.mdc.android.modules.excepion;

public class BeaconModuleErrors extends ModuleErrors {

    public static final String DOMAIN_ERROR = "com.belsaro.BeaconModule";


    private static final String ERROR_BEACON_PERMISSION_DENIED_CODE      = "BEACON_PERMISSION_DENIED";
    private static final String ERROR_BEACON_PERMISSION_DENIED_MESSAGE   = "Permission denied";



    public static ModuleException genericException(String e){
        return ModuleErrors.genericException(DOMAIN_ERROR, e);
    }

    public static ModuleException permissionDeniedException(){
        return new ModuleException(DOMAIN_ERROR, ERROR_BEACON_PERMISSION_DENIED_CODE, ERROR_BEACON_PERMISSION_DENIED_MESSAGE);
    }

}
