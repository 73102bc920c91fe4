package com.crealogix.com.saib.rib.react.poc;

import com.cyvevex.digipass.sdk.utils.securestorage.SecureStorageSDKException;

import org.json.JSONException;

/**
 * What to do once the user's verification (PIN or fingerprint) is known
 */
public abstract class FingerprintCallback {

    private boolean result;

    public void setResult(boolean result) {
        this.result = result;
    }

    /**
     * Runs the callback with the stored verification result
     */
    public Void call() throws JSONException, SecureStorageSDKException {
        return call(result);
    }

    public abstract Void call(boolean result) throws JSONException, SecureStorageSDKException;
}
