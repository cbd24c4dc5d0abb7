package com.belsaro.mdc.android.modules.excepion;

/**
 * The errors every module may give; each module's own errors extend this class under their own
 * domain.
 */
public class ModuleErrors {

    public static final String DOMAIN_ERROR = "com.belsaro.Module";

    private static final String ERROR_GENERIC_CODE = "GENERIC_ERROR";

    private static final String ERROR_STRINGIFY_CODE = "STRINGIFY_ERROR";
    private static final String ERROR_STRINGIFY_MESSAGE = "Unable to serialize the result of %s";

    public static ModuleException genericException(String domain, String message) {
        return new ModuleException(domain, ERROR_GENERIC_CODE, message);
    }

    /** moduleName is the bundle whose module could not turn its result into JSON */
    public static ModuleException stringifyException(String moduleName) {
        return new ModuleException(DOMAIN_ERROR, ERROR_STRINGIFY_CODE, String.format(ERROR_STRINGIFY_MESSAGE, moduleName));
    }
}
