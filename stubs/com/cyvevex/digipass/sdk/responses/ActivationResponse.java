// Stand-in for the maker's closed Digipass SDK (no registry serves it): an activation's answer,
// with the new token's static vector.
package com.cyvevex.digipass.sdk.responses;

public class ActivationResponse extends GenericResponse {
    private final byte[] staticVector;

    public ActivationResponse(int returnCode, byte[] staticVector, byte[] dynamicVector) {
        super(returnCode, dynamicVector);
        this.staticVector = staticVector;
    }

    public byte[] getStaticVector() {
        return staticVector;
    }
}
