/*
 * Declares the one call a subject makes to hand an event to an observer.
 */
package com.torriza.comanloqapilib.mqtt;

/**
 * 观察者接口
 */
public interface ObserverInterface {
    void dispatchChange(int type, String message, boolean isSub);
}
