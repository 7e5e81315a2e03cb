/*
 * Plain stand-in for React Native (the app's host framework; its JavaScript engine cannot run on the
 * JVM): only the members this project calls. JavaScript's part is played by whoever holds the
 * ReactContext: it calls the registered modules' methods and listens for device events.
 */
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost {
    private final Application application;
    private ReactInstanceManager reactInstanceManager;

    protected ReactNativeHost(Application application) {
        this.application = application;
    }

    public ReactInstanceManager getReactInstanceManager() {
        if (reactInstanceManager == null) {
            reactInstanceManager = new ReactInstanceManager(application, getPackages());
        }
        return reactInstanceManager;
    }

    protected abstract List<ReactPackage> getPackages();
}
