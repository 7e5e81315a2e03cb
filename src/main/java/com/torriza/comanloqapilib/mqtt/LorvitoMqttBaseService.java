/*
 * Ties each MQTT service instance to the Subject singleton. From onCreate to onDestroy, a
 * ServiceObserver is registered for it, so events sent through mqttObserver reach the subclass's
 * onChange on the main thread.
 */
package com.torriza.comanloqapilib.mqtt;

import android.app.Service;

import java.lang.ref.WeakReference;

public abstract class LorvitoMqttBaseService extends Service {

    /**
     * Created in onCreate; the same object must be passed to unregister.
     */
    private ServiceObserver mServiceObserver;

    @Override
    public void onCreate() {
        super.onCreate();
        mServiceObserver = new ServiceObserver(this);
        registerObserver(mServiceObserver);
    }

    /**
     * 注册观察者
     */
    public void registerObserver(Observer o) {
        Subject.getInstance().registerObserver(o);
    }

    /**
     * 取消注册
     */
    public void removeObserver(Observer o) {
        Subject.getInstance().unregisterObserver(o);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        removeObserver(mServiceObserver);
    }

    /**
     * Called on the main looper, because Observer posts each dispatched event there.
     */
    protected abstract void onChange(int type, String message, boolean isSub);

    public static class ServiceObserver extends Observer {

        /**
         * A weak reference, so the Subject's list does not keep a destroyed service alive. Once
         * the service is collected, events are dropped.
         */
        private final WeakReference<LorvitoMqttBaseService> mService;

        public ServiceObserver(LorvitoMqttBaseService service) {
            this.mService = new WeakReference<>(service);
        }

        @Override
        public void onChange(int type, String message, boolean isSub) {
            LorvitoMqttBaseService service = mService.get();
            if (service != null) {
                service.onChange(type, message, isSub);
            }
        }

    }
}
