/*
 * Moves each event onto the main thread. dispatchChange copies the arguments into a runnable and
 * posts it to a main-looper handler, so onChange always runs on the main thread and only after
 * dispatchChange has returned, even when the caller is already on the main thread.
 */
package com.torriza.comanloqapilib.mqtt;

import android.os.Handler;
import android.os.Looper;

/**
 * 观察者的抽象类
 */
public abstract class Observer implements ObserverInterface {

    /**
     * Bound to the main looper, whichever thread creates the observer.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public void dispatchChange(int type, String message, boolean isSub) {
        mHandler.post(new NotificationRunnable(type, message, isSub));
    }

    private final class NotificationRunnable implements Runnable {
        int type;
        String message;
        boolean isSub;
        public NotificationRunnable(int type, String message, boolean isSub) {
            this.type = type;
            this.message = message;
            this.isSub = isSub;
        }

        @Override
        public void run() {
            Observer.this.onChange(type, message, isSub);
        }
    }

    public abstract void onChange(int type, String message, boolean isSub);

}
