/*
 * Receives a request's response text on success, or a message on error.
 */
package com.torriza.comanloqapilib.interfaces;

public interface LorvitoApiListener {

    void success(String response);

    void error(String msg);
}
