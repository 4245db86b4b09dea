/*
 * Exception that carries a string error code beside the usual message and cause. Every constructor
 * funnels into the three-argument one, and isOfCodes lets callers branch on codes without casting.
 */
package com.telrorix.shield.downloads.entity;

import java.util.Arrays;

/**
 * Failure of a library operation. The code is a negative number as a string, for example "-100"
 * for an unknown download; "-1" when the failure has no code of its own.
 */
public class DiceShieldError extends Exception {

    private final String code;

    public DiceShieldError(String message) {
        this("-1", message, null);
    }

    public DiceShieldError(String code, String message) {
        this(code, message, null);
    }

    public DiceShieldError(String code, Throwable cause) {
        // Takes the cause's message as its own, or null when there is no cause.
        this(code, cause != null ? cause.getMessage() : null, cause);
    }

    public DiceShieldError(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    /**
     * True when error is a DiceShieldError whose code is one of codes.
     */
    public static boolean isOfCodes(Throwable error, String... codes) {
        // Any other throwable, null included, gives false. Codes are compared as exact strings.
        return error instanceof DiceShieldError
                && Arrays.asList(codes).contains(((DiceShieldError) error).code);
    }
}
