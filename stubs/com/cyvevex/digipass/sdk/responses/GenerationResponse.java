// Stand-in for the maker's closed Digipass SDK (no registry serves it): a generated one-time code
// or signature.
package com.cyvevex.digipass.sdk.responses;

public class GenerationResponse extends GenericResponse {
    private final String response;

    public GenerationResponse(int returnCode, byte[] dynamicVector, String response) {
        super(returnCode, dynamicVector);
        this.response = response;
    }

    public String getResponse() {
        return response;
    }
}
