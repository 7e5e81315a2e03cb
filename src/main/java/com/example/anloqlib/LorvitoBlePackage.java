/*
 * React Native calls createNativeModules with the app's React context. The single-element list
 * makes exactly one LorvitoBleModule, bound to that context, visible to JavaScript.
 */
package com.example.anloqlib;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/**
 * 向JS注册LorvitoBleModule
 */
public class LorvitoBlePackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.<NativeModule>singletonList(new LorvitoBleModule(reactContext));
    }
}
