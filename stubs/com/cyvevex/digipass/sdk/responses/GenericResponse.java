// Stand-in for the maker's closed Digipass SDK (no registry serves it): the answer of a token call,
// its return code (0 on success) and the token's dynamic vector to keep.
package com.cyvevex.digipass.sdk.responses;

public class GenericResponse {
    private final int returnCode;
    private final byte[] dynamicVector;

    public GenericResponse(int returnCode, byte[] dynamicVector) {
        this.returnCode = returnCode;
        this.dynamicVector = dynamicVector;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public byte[] getDynamicVector() {
        return dynamicVector;
    }
}
