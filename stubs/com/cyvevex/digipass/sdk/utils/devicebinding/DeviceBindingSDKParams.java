// Stand-in for the maker's closed Digipass SDK (no registry serves it): what a device fingerprint
// is computed from.
package com.cyvevex.digipass.sdk.utils.devicebinding;

import android.content.Context;

public class DeviceBindingSDKParams {
    final String salt;
    final Context context;
    boolean androidId;

    public DeviceBindingSDKParams(String salt, Context context) {
        this.salt = salt;
        this.context = context;
    }

    public void useAndroidId(boolean useAndroidId) {
        androidId = useAndroidId;
    }
}
