/*
 * Adds one error in the resource domain to the shared module errors, for a module to reject with
 * when JavaScript calls a method this app does not provide.
 */
package com.belsaro.mdc.android.modules.excepion;

public class ResourceModuleErrors extends ModuleErrors {

    public static final String DOMAIN_ERROR = "com.belsaro.ResourceModule";

    private static final String ERROR_METHOD_NOT_IMPLEMENTED_CODE = "METHOD_NOT_IMPLEMENTED";
    private static final String ERROR_METHOD_NOT_IMPLEMENTED_MESSAGE = "%s.%s is not implemented";

    /** A method JavaScript may call that this app does not offer, e.g. ("ResourceModule", "getRawBlobAndUnzip()") */
    public static ModuleException methodNotImplementedException(String moduleName, String methodSignature) {
        // The message joins both arguments with a dot, so the example above reads
        // "ResourceModule.getRawBlobAndUnzip() is not implemented".
        return new ModuleException(DOMAIN_ERROR, ERROR_METHOD_NOT_IMPLEMENTED_CODE, String.format(ERROR_METHOD_NOT_IMPLEMENTED_MESSAGE, moduleName, methodSignature));
    }
}
