/*
 * Plain stand-in for React Native (the app's host framework; its JavaScript engine cannot run on the
 * JVM): only the members this project calls. JavaScript's part is played by whoever holds the
 * ReactContext: it calls the registered modules' methods and listens for device events.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.List;

public class ReactContext extends ContextWrapper {
    private final List<DeviceEventManagerModule.RCTDeviceEventEmitter> jsListeners = new ArrayList<>();
    private List<NativeModule> nativeModules = new ArrayList<>();
    private Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    /** Where JavaScript would listen: every emitted device event reaches these listeners. */
    public void addDeviceEventListener(DeviceEventManagerModule.RCTDeviceEventEmitter listener) {
        jsListeners.add(listener);
    }

    @SuppressWarnings("unchecked")
    public <T> T getJSModule(Class<T> moduleInterface) {
        // Any interface but the event emitter throws here, where React Native hands back a proxy
        // for every JavaScript module.
        if (moduleInterface != DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            throw new IllegalArgumentException("no JavaScript module " + moduleInterface.getName());
        }
        return (T) (DeviceEventManagerModule.RCTDeviceEventEmitter) (eventName, data) -> {
            Log.i("ReactNativeJS", "event " + eventName + ": " + data);
            for (DeviceEventManagerModule.RCTDeviceEventEmitter listener : jsListeners) {
                listener.emit(eventName, data);
            }
        };
    }

    /** How JavaScript reaches a module the app's packages registered. */
    public <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
        for (NativeModule module : nativeModules) {
            if (moduleClass.isInstance(module)) return moduleClass.cast(module);
        }
        return null;
    }

    public void setNativeModules(List<NativeModule> nativeModules) {
        this.nativeModules = nativeModules;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }
}
