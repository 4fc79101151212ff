package com.talridex.usbaudioplayershared;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password-keyed encryption of stored secrets: network share passwords, the old form of the
 * Veltabex password and settings files written without the "UAPPSettings" prefix.
 * The text form is Base64 of a random 16-byte IV followed by AES/CBC/PKCS5 cipher text; the
 * AES-128 key is the first 16 bytes of the SHA-256 of the password.
 */
public class CredentialCipher {
    private static CredentialCipher instance = null;
    private final SecureRandom random = new SecureRandom();

    public static synchronized CredentialCipher getInstance(Context context) {
        if (instance == null)
            instance = new CredentialCipher();
        return instance;
    }

    /**
     * @param plain text to encrypt; null passes through unchanged
     * @param password key password; decrypt needs the same one
     */
    public String encrypt(String plain, String password) {
        if (plain == null)
            return null;
        try {
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key(password), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(iv, iv.length + body.length);
            System.arraycopy(body, 0, out, iv.length, body.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // AES/CBC/PKCS5Padding is always present on Android
            throw new IllegalStateException(e);
        }
    }

    /**
     * @param encrypted text made by encrypt; null passes through unchanged
     * @throws GeneralSecurityException for a wrong password or text that encrypt did not make
     * @throws IllegalArgumentException for text that is not Base64 or too short to hold the IV
     */
    public String decrypt(String encrypted, String password) throws GeneralSecurityException {
        if (encrypted == null)
            return null;
        byte[] in = Base64.decode(encrypted, Base64.DEFAULT);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key(password), new IvParameterSpec(in, 0, 16));
        return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
    }

    private static SecretKeySpec key(String password) throws GeneralSecurityException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(hash, 0, 16, "AES");
    }
}
