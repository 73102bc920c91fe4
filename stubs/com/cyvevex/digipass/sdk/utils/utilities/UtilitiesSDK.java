// Stand-in for the maker's closed Digipass SDK (no registry serves it): hex decoding and symmetric
// decryption (mechanism 3 is AES, mode 3 is CBC with PKCS#5 padding; a null IV means zeros).
// Failures are answered with a non-zero return code, never thrown.
package com.cyvevex.digipass.sdk.utils.utilities;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class UtilitiesSDK {
    private static final byte MECHANISM_AES = 3;
    private static final byte MODE_CBC = 3;
    private static final int RETURN_CODE_UNSUPPORTED = -4300;
    private static final int RETURN_CODE_DECRYPTION_FAILED = -4301;

    private UtilitiesSDK() {
    }

    public static byte[] hexaToBytes(String hexa) {
        byte[] bytes = new byte[hexa.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hexa.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static UtilitiesSDKCryptoResponse decrypt(byte mechanism, byte mode, byte[] key, byte[] initialVector,
            byte[] input) {
        if (mechanism != MECHANISM_AES || mode != MODE_CBC) {
            return new UtilitiesSDKCryptoResponse(RETURN_CODE_UNSUPPORTED, null);
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(initialVector == null ? new byte[16] : initialVector));
            return new UtilitiesSDKCryptoResponse(0, cipher.doFinal(input));
        } catch (Exception e) {
            return new UtilitiesSDKCryptoResponse(RETURN_CODE_DECRYPTION_FAILED, null);
        }
    }
}
