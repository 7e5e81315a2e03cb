/*
 * Plain stand-in for React Native (the app's host framework; its JavaScript engine cannot run on the
 * JVM): only the members this project calls. JavaScript's part is played by whoever holds the
 * ReactContext: it calls the registered modules' methods and listens for device events.
 */
package com.facebook.react;

import android.app.Activity;
import android.content.Context;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

/** Creates the ReactContext and the packages' native modules, and tells it the running activity. */
public class ReactInstanceManager {
    private final Context context;
    private final List<ReactPackage> packages;
    private ReactApplicationContext currentReactContext;

    ReactInstanceManager(Context context, List<ReactPackage> packages) {
        this.context = context;
        this.packages = packages;
    }

    public ReactApplicationContext getCurrentReactContext() {
        return currentReactContext;
    }

    /**
     * Builds the context at once on the calling thread and only the first time; React Native
     * builds it in the background.
     */
    void createReactContext() {
        if (currentReactContext != null) return;
        ReactApplicationContext reactContext = new ReactApplicationContext(context);
        List<NativeModule> modules = new ArrayList<>();
        for (ReactPackage reactPackage : packages) {
            modules.addAll(reactPackage.createNativeModules(reactContext));
        }
        reactContext.setNativeModules(modules);
        currentReactContext = reactContext;
    }

    void onHostResume(Activity activity) {
        currentReactContext.setCurrentActivity(activity);
    }

    void onHostDestroy(Activity activity) {
        if (currentReactContext.getCurrentActivity() == activity) currentReactContext.setCurrentActivity(null);
    }
}
