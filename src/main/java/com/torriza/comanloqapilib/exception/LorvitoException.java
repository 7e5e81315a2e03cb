package com.torriza.comanloqapilib.exception;

/**
 * Thrown when the SDK is used before the state it needs has been set.
 */
public class LorvitoException extends RuntimeException {

    /**
     * Unchecked, so methods that throw it need no throws clause.
     */
    public LorvitoException(String message) {
        super(message);
    }
}
