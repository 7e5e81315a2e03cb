/*
 * Declares how observers register and unregister, and how one event with a type, a message and a
 * subscribe flag is sent to all of them.
 */
package com.torriza.comanloqapilib.mqtt;

/**
 * 被观察者的接口
 */
public interface SubjectInterface {

    void registerObserver(Observer observer);
    void unregisterObserver(Observer observer);
    void mqttObserver(int type, String message, boolean isSub);
    
}
