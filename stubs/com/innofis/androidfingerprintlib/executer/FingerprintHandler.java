// Stand-in for the fingerprint library's handler (no registry serves that library), over Android's
// FingerprintManager: the sensor is available when its hardware is there and a finger is enrolled,
// and every observer is told the outcome of each authentication.
package com.innofis.androidfingerprintlib.executer;

import android.app.Activity;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import java.util.ArrayList;
import java.util.List;

public class FingerprintHandler {
    private final FingerprintManager fingerprintManager;
    private final List<FingerprintObserver> observers = new ArrayList<>();

    public FingerprintHandler(Context context, Activity activity) {
        fingerprintManager = context.getSystemService(FingerprintManager.class);
    }

    public boolean isFingerPrintAvailable() {
        return fingerprintManager != null && fingerprintManager.isHardwareDetected()
                && fingerprintManager.hasEnrolledFingerprints();
    }

    public void addObserver(FingerprintObserver observer) {
        observers.add(observer);
    }

    public void removeObserver(FingerprintObserver observer) {
        observers.remove(observer);
    }

    public void startFingerPrintValidation() {
        fingerprintManager.authenticate(null, new CancellationSignal(), 0,
                new FingerprintManager.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                        notifyObservers(true);
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        notifyObservers(false);
                    }
                }, null);
    }

    private void notifyObservers(boolean validated) {
        // A copy: an observer may remove itself while it is told.
        for (FingerprintObserver observer : new ArrayList<>(observers)) {
            observer.isValidated(validated);
        }
    }
}
