/*
 * Receives a single yes-or-no outcome from the boolean-style HTTP callbacks.
 */
package com.torriza.comanloqapilib.interfaces;

public interface LorvitoApiBooleanListener {

    void isResponse(boolean result);

}
