/*
 * Application that gives React Native its host and, at startup, reads the platform credentials
 * from the manifest meta-data and passes them to initPlatform.
 */
package com.example.anloqlib;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.Collections;
import java.util.List;

/**
 * Demo应用：注册LorvitoBlePackage，并用清单中lorvito.APP_ID/lorvito.APP_SECRET初始化SDK
 */
public class MainApplication extends LorvitoLibApplication implements ReactApplication {

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            return Collections.<ReactPackage>singletonList(new LorvitoBlePackage());
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // If the manifest declares no meta-data, metaData is null and this line throws. If a
            // key is missing, getString returns null, and that null is passed to initPlatform as
            // is.
            initPlatform(metaData.getString("lorvito.APP_ID"), metaData.getString("lorvito.APP_SECRET"));
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup of the app's own package fails, the checked exception is rethrown
            // unchecked and startup stops.
            throw new IllegalStateException(e);
        }
    }
}
