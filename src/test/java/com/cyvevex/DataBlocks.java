package com.cyvevex;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Makes data blocks as their publisher does, signed with the project's private key. */
public final class DataBlocks {

    private DataBlocks() {
    }

    /** The XML encrypted with the payload key (32 zero bytes, AES-CBC, zero IV), then signed. */
    public static String block(String xml) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[32], "AES"), new IvParameterSpec(new byte[16]));
        return block(cipher.doFinal(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /** Uppercase hex of the SHA-256 with RSA signature over the payload, then the payload. */
    public static String block(byte[] payload) throws Exception {
        byte[] key = DataBlocks.class.getResourceAsStream("/rootdetector-private.der").readAllBytes();
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key)));
        signature.update(payload);
        return hex(signature.sign()) + hex(payload);
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
