/*
 * Immutable EventBus payload: a type string that receivers can match on, and a message string,
 * both fixed by the constructor.
 */
package com.torriza.comanloqapilib.model;

/**
 * EventBus消息
 */
public class EventBusMsg {

    private String type;
    private String message;

    public EventBusMsg(String type, String message) {
        this.type = type;
        this.message = message;
    }

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }
}
