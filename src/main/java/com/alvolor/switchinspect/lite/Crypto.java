/*
 * Encrypts values kept on the device (the remembered login password, camera passwords) with
 * AES-GCM. Each value gets a fresh 12-byte IV, stored in front of the ciphertext, and the whole is
 * Base64 text. No Context reaches here and there is no key store to ask, so the key is derived from
 * the app's package name.
 */
package com.alvolor.switchinspect.lite;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class Crypto {
    private Crypto() {}

    private static SecretKeySpec key() throws Exception {
        byte[] k = MessageDigest.getInstance("SHA-256").digest("com.alvolor.switchinspect.lite/piste".getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(k, 0, 16, "AES");
    }

    static String encrypt(String plain) throws Exception {
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher ci = Cipher.getInstance("AES/GCM/NoPadding");
        ci.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
        byte[] ct = ci.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(12 + ct.length).put(iv).put(ct).array());
    }

    static String decrypt(String text) throws Exception {
        byte[] all = Base64.getDecoder().decode(text);
        Cipher ci = Cipher.getInstance("AES/GCM/NoPadding");
        ci.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, all, 0, 12));
        return new String(ci.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
    }
}
