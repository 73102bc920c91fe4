/*
 * Gives React Native two native modules on the passed context; the tests rely on this order,
 * reading index 0 as Vasco and index 1 as VpnDetectModule.
 */
package com.lanrovo.mobile.retail;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Arrays;
import java.util.List;

/**
 * Registers the Vasco and VpnDetectModule native modules with React Native
 */
public class SecurityPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.<NativeModule>asList(new Vasco(reactContext), new VpnDetectModule(reactContext));
    }
}
