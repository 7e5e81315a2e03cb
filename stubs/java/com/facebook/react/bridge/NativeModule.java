/*
 * Plain stand-in for React Native (the app's host framework; its JavaScript engine cannot run on the
 * JVM): only the members this project calls. JavaScript's part is played by whoever holds the
 * ReactContext: it calls the registered modules' methods and listens for device events.
 */
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
