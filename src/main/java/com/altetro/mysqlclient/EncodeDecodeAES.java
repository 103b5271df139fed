/*
 * Encrypts and decrypts text with a seed. Encrypt draws a new IV, runs AES in CBC mode with PKCS5
 * padding, and returns Base64 of the IV followed by the ciphertext. Decrypt reads the IV back from
 * the first 16 bytes. Both methods derive the key from the seed in the same way, so a value
 * decrypts only with the seed it was encrypted with.
 */
package com.altetro.mysqlclient;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cipher of the stored connection passwords: AES with a key made from the seed, the random IV
 * put before the encrypted text, all written as Base64.
 */
public class EncodeDecodeAES {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    public static String encrypt(String seed, String text) throws Exception {
        // A new random IV on each call means the same text and seed give a different output each
        // time. Decrypt relies on the IV being exactly 16 bytes at the front.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key(seed), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
        byte[] result = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, result, 0, iv.length);
        System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
        return Base64.encodeToString(result, Base64.NO_WRAP);
    }

    public static String decrypt(String seed, String text) throws Exception {
        byte[] data = Base64.decode(text, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The decoded data must hold at least the 16 IV bytes. Everything from offset 16 onward is
        // the ciphertext.
        cipher.init(Cipher.DECRYPT_MODE, key(seed), new IvParameterSpec(data, 0, 16));
        return new String(cipher.doFinal(data, 16, data.length - 16), "UTF-8");
    }

    private static SecretKeySpec key(String seed) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
        // The key is the first 16 bytes of the seed's SHA-256 digest, which gives a 128-bit AES
        // key.
        return new SecretKeySpec(hash, 0, 16, "AES");
    }
}
