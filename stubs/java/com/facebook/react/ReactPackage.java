/*
 * Plain stand-in for React Native (the app's host framework; its JavaScript engine cannot run on the
 * JVM): only the members this project calls. JavaScript's part is played by whoever holds the
 * ReactContext: it calls the registered modules' methods and listens for device events.
 */
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public interface ReactPackage {
    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);
}
