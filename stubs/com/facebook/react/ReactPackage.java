// Stand-in for React Native's ReactPackage: React Native, the host that loads the native modules,
// can't run on the JVM. Only what the app's package and the example host use.
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public interface ReactPackage {
    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);
}
