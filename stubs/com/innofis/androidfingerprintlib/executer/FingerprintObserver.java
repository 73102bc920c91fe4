// Stand-in for the fingerprint library's observer (no registry serves that library): told whether
// the finger on the sensor was accepted.
package com.innofis.androidfingerprintlib.executer;

public interface FingerprintObserver {
    void isValidated(boolean result);
}
