// Stand-in for the maker's closed Digipass SDK (no registry serves it): a secure storage failure.
package com.cyvevex.digipass.sdk.utils.securestorage;

public class SecureStorageSDKException extends Exception {
    private final int errorCode;

    public SecureStorageSDKException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
