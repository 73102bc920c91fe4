// Stand-in for the maker's closed Digipass SDK (no registry serves it): a device binding failure.
package com.cyvevex.digipass.sdk.utils.devicebinding;

public class DeviceBindingSDKException extends Exception {
    private final int errorCode;

    public DeviceBindingSDKException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
