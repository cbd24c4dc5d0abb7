package com.belsaro.mdc.android.store.entities;

/**
 * Error raised while evaluating an entity filter (malformed operand, unknown operator, empty
 * filter). Checked, so a bad filter stops the caller instead of reading as a non-match.
 */
public class EntityException extends Exception {

    private EntityException(String message) {
        super(message);
    }

    /** A filter that cannot be evaluated; the message says which operator or operand is wrong. */
    public static EntityException filterException(String message) {
        return new EntityException(message);
    }
}
