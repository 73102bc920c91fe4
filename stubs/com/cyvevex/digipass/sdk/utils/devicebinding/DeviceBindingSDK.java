// Stand-in for the maker's closed Digipass SDK (no registry serves it): the device fingerprint, a hex
// SHA-256 of the salt and, when asked for, the device's ANDROID_ID.
package com.cyvevex.digipass.sdk.utils.devicebinding;

import android.provider.Settings;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DeviceBindingSDK {
    private static final int MINIMUM_SALT_LENGTH = 64;
    private static final int ERROR_CONTEXT_NULL = -4400;
    private static final int ERROR_SALT_TOO_SHORT = -4401;

    private DeviceBindingSDK() {
    }

    public static String getFingerprint(DeviceBindingSDKParams params) throws DeviceBindingSDKException {
        if (params.context == null) {
            throw new DeviceBindingSDKException(ERROR_CONTEXT_NULL, "The context is null");
        }
        if (params.salt == null || params.salt.length() < MINIMUM_SALT_LENGTH) {
            throw new DeviceBindingSDKException(ERROR_SALT_TOO_SHORT,
                    "The salt must be at least " + MINIMUM_SALT_LENGTH + " characters long");
        }
        String data = params.salt;
        if (params.androidId) {
            data += Settings.Secure.getString(params.context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
