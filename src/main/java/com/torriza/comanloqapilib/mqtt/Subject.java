/*
 * Holds the registered observers in one process-wide instance and sends each event to all of them.
 * Registration ignores null and duplicates. Registering, unregistering and sending all lock the
 * same instance, so the list never changes while an event is being sent.
 */
package com.torriza.comanloqapilib.mqtt;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: 被观察者的实现类
 */

public class Subject implements SubjectInterface {


    private static volatile Subject instance;
    private List<Observer> mEventObservers = new ArrayList<>();

    private Subject() {

    }

    /**
     * Made lazily on the first call; the method lock makes sure only one instance is ever created.
     */
    public static synchronized Subject getInstance() {
        if (instance == null) {
            instance = new Subject();
        }
        return instance;
    }

    @Override
    public void registerObserver(Observer observer) {
        synchronized (this) {
            if (observer == null) {
                return;
            } else if (mEventObservers.contains(observer)) {
                return;
            }
            mEventObservers.add(observer);
        }
    }

    @Override
    public void unregisterObserver(Observer observer) {
        synchronized (this) {
            // Unregistering an observer that was never registered does nothing.
            int observerIndex = mEventObservers.indexOf(observer);
            if (observerIndex >= 0) {
                mEventObservers.remove(observer);
            }
        }
    }

    @Override
    public synchronized void mqttObserver(int type, String message, boolean isSub) {
        // Holds the same lock as register and unregister, so such a call from another thread
        // waits until the loop ends. A null message is never dispatched.
        if (mEventObservers != null && mEventObservers.size() > 0 && message != null) {
            for (Observer observer : mEventObservers) {
                observer.dispatchChange(type, message, isSub);
            }
        }
    }

}
