// Stand-in for the maker's closed Digipass SDK (no registry serves it): a generated derivation code.
package com.cyvevex.digipass.sdk.responses;

public class GenerateDerivationCodeResponse extends GenericResponse {
    private final String derivationCode;

    public GenerateDerivationCodeResponse(int returnCode, byte[] dynamicVector, String derivationCode) {
        super(returnCode, dynamicVector);
        this.derivationCode = derivationCode;
    }

    public String getDerivationCode() {
        return derivationCode;
    }
}
