/*
 * Answers two network queries from JavaScript with promises. isVpnActivated goes through the
 * connectivity service's networks and resolves true as soon as one of them looks like a VPN.
 * isProxy only looks at the JVM's "http.proxyPort" system property. Neither method keeps any state
 * between calls.
 */
package com.lanrovo.mobile.retail;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class VpnDetectModule  extends ReactContextBaseJavaModule {
    /**
     * Kept so the connectivity service can be looked up on each call.
     */
    private final ReactApplicationContext reactContext;

    VpnDetectModule(ReactApplicationContext context) {
        super(context);
        this.reactContext = context;
    }


    @ReactMethod
    public void isVpnActivated(Promise promise) {
        // Checks the networks the system currently knows; an empty list resolves false.
        ConnectivityManager cm = (ConnectivityManager) reactContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] networks = cm.getAllNetworks();
        boolean vpnConnected = false;
        for (Network network : networks) {
            // Networks whose capabilities come back null are skipped.
            NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(network);
            if (networkCapabilities != null) {
                // A network counts as a VPN if it uses VPN transport or lacks the NOT_VPN
                // capability; the first match ends the loop.
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
                    !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                    vpnConnected = true;
                    break;
                }
            }
        }
        promise.resolve(vpnConnected);
    }


    @ReactMethod
    public void isProxy(Promise promise) {
         // Resolves true whenever the property is set to any value, e.g. "8080", and false when it
         // is absent.
         String res = System.getProperty("http.proxyPort");
            promise.resolve(res != null);
    }

    @Override
    public String getName() {
        // Name under which JavaScript reaches this module.
        return "VpnDetectModule";
    }
}
