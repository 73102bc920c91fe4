// Stand-in for the maker's closed Digipass SDK (no registry serves it): a store of strings and bytes
// kept in a file of the app's files dir, encrypted with AES under a key derived by PBKDF2 from the
// device fingerprint. The file is read by init and saved by write; another fingerprint can't read it.
package com.cyvevex.digipass.sdk.utils.securestorage;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class SecureStorageSDK {
    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 16;
    private static final int ERROR_READ = -4500;
    private static final int ERROR_WRITE = -4501;

    private final String name;
    private final HashMap<String, Object> values;

    private SecureStorageSDK(String name, HashMap<String, Object> values) {
        this.name = name;
        this.values = values;
    }

    @SuppressWarnings("unchecked")
    public static SecureStorageSDK init(String name, String fingerprint, int iterations, Context context)
            throws SecureStorageSDKException {
        File file = new File(context.getFilesDir(), name);
        if (!file.exists()) {
            return new SecureStorageSDK(name, new HashMap<>());
        }
        try {
            byte[] content = Files.readAllBytes(file.toPath());
            byte[] salt = Arrays.copyOfRange(content, 0, SALT_LENGTH);
            byte[] iv = Arrays.copyOfRange(content, SALT_LENGTH, SALT_LENGTH + IV_LENGTH);
            byte[] plain = cipher(Cipher.DECRYPT_MODE, fingerprint, iterations, salt, iv)
                    .doFinal(content, SALT_LENGTH + IV_LENGTH, content.length - SALT_LENGTH - IV_LENGTH);
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(plain))) {
                return new SecureStorageSDK(name, (HashMap<String, Object>) in.readObject());
            }
        } catch (Exception e) {
            throw new SecureStorageSDKException(ERROR_READ, "The storage " + name + " can't be read", e);
        }
    }

    public void write(String fingerprint, int iterations, Context context) throws SecureStorageSDKException {
        try {
            SecureRandom random = new SecureRandom();
            byte[] salt = new byte[SALT_LENGTH];
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(salt);
            random.nextBytes(iv);
            ByteArrayOutputStream plain = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(plain)) {
                out.writeObject(values);
            }
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            content.write(salt);
            content.write(iv);
            content.write(cipher(Cipher.ENCRYPT_MODE, fingerprint, iterations, salt, iv).doFinal(plain.toByteArray()));
            Files.write(new File(context.getFilesDir(), name).toPath(), content.toByteArray());
        } catch (Exception e) {
            throw new SecureStorageSDKException(ERROR_WRITE, "The storage " + name + " can't be written", e);
        }
    }

    private static Cipher cipher(int mode, String fingerprint, int iterations, byte[] salt, byte[] iv)
            throws Exception {
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(fingerprint.toCharArray(), salt, iterations, 256)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putBytes(String key, byte[] value) {
        values.put(key, value);
    }

    public String getString(String key) {
        return (String) values.get(key);
    }

    public byte[] getBytes(String key) {
        return (byte[]) values.get(key);
    }

    public void remove(String key) {
        values.remove(key);
    }

    public Map<String, Object> getAll() {
        return new HashMap<>(values);
    }
}
