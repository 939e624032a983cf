package com.unity3d.player.a;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The obfuscator of what a policy stores: AES with a key derived from the salt, the package name
 * and the device id. A value reads back only with the same three and under the key it was stored
 * under.
 */
public class a {
    private static final byte[] IV = { 34, -76, -120, 114, -5, 2, 82, 47, -16, 107, -39, -110, 37, -50, -23, -7 };
    /**
     * The header and the key are placed in front of every value before encryption, so b can tell
     * which key a value was stored under.
     */
    private static final String HEADER = "com.unity3d.player.a.a-";

    private final Cipher encryptor;
    private final Cipher decryptor;

    public a(byte[] salt, String packageName, String deviceId) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            // The password is the package name joined with the device id. 1024 rounds give a
            // 256-bit AES key.
            PBEKeySpec spec = new PBEKeySpec((packageName + deviceId).toCharArray(), salt, 1024, 256);
            SecretKeySpec secret = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
            // Each cipher is initialised once, and doFinal returns it to that state. That is why
            // both methods are synchronized.
            encryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
            encryptor.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(IV));
            decryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
            decryptor.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(IV));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("No AES here", e);
        }
    }

    /** The value to store under the key. */
    public synchronized String a(String original, String key) {
        try {
            byte[] plain = (HEADER + key + original).getBytes(StandardCharsets.UTF_8);
            // NO_WRAP keeps the stored text on one line.
            return Base64.encodeToString(encryptor.doFinal(plain), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("No AES here", e);
        }
    }

    /** The value stored under the key; refused when it was stored under another key, package, device or salt. */
    public synchronized String b(String obfuscated, String key) throws GeneralSecurityException {
        String plain;
        try {
            plain = new String(decryptor.doFinal(Base64.decode(obfuscated, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("Not Base64: " + obfuscated, e);
        }
        if (!plain.startsWith(HEADER + key)) {
            throw new GeneralSecurityException("Stored under another key, package, device or salt");
        }
        // Strips the header and the key, leaving the original value.
        return plain.substring(HEADER.length() + key.length());
    }
}
