// Stand-in for the maker's closed Digipass SDK (no registry serves it). A token is its static vector,
// the secret derived at activation, and its dynamic vector: an event counter and a hash of the PIN
// with the device fingerprint. Codes are computed HOTP-style, an HMAC keyed by the secret over the
// counter, the crypto application index and the challenge or fields, and each advances the counter.
package com.cyvevex.digipass.sdk;

import com.cyvevex.digipass.sdk.responses.ActivationResponse;
import com.cyvevex.digipass.sdk.responses.GenerateDerivationCodeResponse;
import com.cyvevex.digipass.sdk.responses.GenerationResponse;
import com.cyvevex.digipass.sdk.responses.GenericResponse;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class DigipassSDK {
    private static final int RETURN_CODE_SUCCESS = 0;
    private static final int RETURN_CODE_ACTIVATION_VECTOR_INVALID = -4200;
    private static final int RETURN_CODE_ACTIVATION_CODE_EMPTY = -4201;
    private static final int RETURN_CODE_PASSWORD_EMPTY = -4202;
    private static final int RETURN_CODE_PASSWORD_WRONG = -4203;
    private static final int RETURN_CODE_DYNAMIC_VECTOR_INVALID = -4204;

    private static final int COUNTER_LENGTH = 8;
    private static final int DYNAMIC_VECTOR_LENGTH = COUNTER_LENGTH + 32;
    private static final int CODE_DIGITS = 8;

    private DigipassSDK() {
    }

    /** The three null arguments of the app's call are not used here. */
    public static ActivationResponse activateOfflineWithFingerprint(String activationVector, String activationCode,
            String activationOTP, String unused1, String unused2, String password, String fingerprint,
            String unused3) {
        if (activationVector == null || !activationVector.matches("([0-9A-Fa-f]{2})+")) {
            return new ActivationResponse(RETURN_CODE_ACTIVATION_VECTOR_INVALID, null, null);
        }
        if (activationCode == null || activationCode.isEmpty()) {
            return new ActivationResponse(RETURN_CODE_ACTIVATION_CODE_EMPTY, null, null);
        }
        if (password == null || password.isEmpty()) {
            return new ActivationResponse(RETURN_CODE_PASSWORD_EMPTY, null, null);
        }
        byte[] secret = hmac(UtilitiesSDK.hexaToBytes(activationVector), activationCode.getBytes(StandardCharsets.UTF_8));
        return new ActivationResponse(RETURN_CODE_SUCCESS, secret, dynamicVector(0, password, fingerprint));
    }

    public static GenerationResponse generateResponseOnly(byte[] staticVector, byte[] dynamicVector, String password,
            long clientServerTimeShift, int cryptoApplicationIndex, String fingerprint) {
        return generate(staticVector, dynamicVector, password, cryptoApplicationIndex, fingerprint);
    }

    public static GenerationResponse generateResponseFromChallenge(byte[] staticVector, byte[] dynamicVector,
            String challenge, String password, long clientServerTimeShift, int cryptoApplicationIndex,
            String fingerprint) {
        return generate(staticVector, dynamicVector, password, cryptoApplicationIndex, fingerprint, challenge);
    }

    public static GenerationResponse generateSignature(byte[] staticVector, byte[] dynamicVector, String[] fields,
            String password, long clientServerTimeShift, int cryptoApplicationIndex, String fingerprint) {
        return generate(staticVector, dynamicVector, password, cryptoApplicationIndex, fingerprint, fields);
    }

    public static GenerateDerivationCodeResponse generateDerivationCode(byte[] staticVector, byte[] dynamicVector,
            String password, long clientServerTimeShift, int cryptoApplicationIndex, String fingerprint,
            String challenge) {
        GenerationResponse response = generate(staticVector, dynamicVector, password, cryptoApplicationIndex,
                fingerprint, challenge);
        return new GenerateDerivationCodeResponse(response.getReturnCode(), response.getDynamicVector(),
                response.getResponse());
    }

    public static GenericResponse changePasswordWithFingerprint(byte[] staticVector, byte[] dynamicVector,
            String password, String newPassword, String fingerprint) {
        int check = checkPassword(dynamicVector, password, fingerprint);
        if (check != RETURN_CODE_SUCCESS) {
            return new GenericResponse(check, dynamicVector);
        }
        if (newPassword == null || newPassword.isEmpty()) {
            return new GenericResponse(RETURN_CODE_PASSWORD_EMPTY, dynamicVector);
        }
        return new GenericResponse(RETURN_CODE_SUCCESS, dynamicVector(counter(dynamicVector), newPassword, fingerprint));
    }

    public static String getMessageForReturnCode(int returnCode) {
        switch (returnCode) {
            case RETURN_CODE_SUCCESS:
                return "Success";
            case RETURN_CODE_ACTIVATION_VECTOR_INVALID:
                return "The activation vector is not hexadecimal";
            case RETURN_CODE_ACTIVATION_CODE_EMPTY:
                return "The activation code is empty";
            case RETURN_CODE_PASSWORD_EMPTY:
                return "The password is empty";
            case RETURN_CODE_PASSWORD_WRONG:
                return "The password or the device fingerprint is wrong";
            case RETURN_CODE_DYNAMIC_VECTOR_INVALID:
                return "The dynamic vector is invalid";
            default:
                return "Unknown return code " + returnCode;
        }
    }

    private static GenerationResponse generate(byte[] staticVector, byte[] dynamicVector, String password,
            int cryptoApplicationIndex, String fingerprint, String... data) {
        int check = checkPassword(dynamicVector, password, fingerprint);
        if (check != RETURN_CODE_SUCCESS) {
            return new GenerationResponse(check, dynamicVector, null);
        }
        long counter = counter(dynamicVector);
        StringBuilder message = new StringBuilder().append(counter).append('/').append(cryptoApplicationIndex);
        for (String item : data) {
            if (item != null) {
                message.append('/').append(item.length()).append(':').append(item);
            }
        }
        byte[] hash = hmac(staticVector, message.toString().getBytes(StandardCharsets.UTF_8));
        int offset = hash[hash.length - 1] & 0x0f;
        int binary = ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff;
        String code = String.format("%0" + CODE_DIGITS + "d", binary % (int) Math.pow(10, CODE_DIGITS));
        return new GenerationResponse(RETURN_CODE_SUCCESS, dynamicVector(counter + 1, password, fingerprint), code);
    }

    private static int checkPassword(byte[] dynamicVector, String password, String fingerprint) {
        if (dynamicVector == null || dynamicVector.length != DYNAMIC_VECTOR_LENGTH) {
            return RETURN_CODE_DYNAMIC_VECTOR_INVALID;
        }
        byte[] expected = Arrays.copyOfRange(dynamicVector, COUNTER_LENGTH, DYNAMIC_VECTOR_LENGTH);
        return MessageDigest.isEqual(expected, passwordHash(password, fingerprint))
                ? RETURN_CODE_SUCCESS : RETURN_CODE_PASSWORD_WRONG;
    }

    private static long counter(byte[] dynamicVector) {
        return ByteBuffer.wrap(dynamicVector).getLong();
    }

    private static byte[] dynamicVector(long counter, String password, String fingerprint) {
        return ByteBuffer.allocate(DYNAMIC_VECTOR_LENGTH).putLong(counter).put(passwordHash(password, fingerprint))
                .array();
    }

    private static byte[] passwordHash(String password, String fingerprint) {
        try {
            return MessageDigest.getInstance("SHA-256")
                    .digest((password + "\n" + fingerprint).getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
