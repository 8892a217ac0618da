package com.velvafen.njams.plugin.replay.cmd.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts passwords for the encrypt option and decrypts them for the connection settings. An
 * encrypted password is "??" followed by the Base64 text of a random IV and the AES/GCM cipher
 * text.
 */
public class Transformation {

    private static final String PREFIX = "??";
    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecretKeySpec KEY = new SecretKeySpec(new byte[] {
            0x3a, 0x71, -0x2c, 0x05, 0x6e, -0x48, 0x19, 0x52, -0x0f, 0x27, 0x44, -0x63, 0x0b, 0x7d, -0x31, 0x58 }, "AES");

    private Transformation() {
    }

    public static String encodePassword(String password) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, KEY, new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
            return PREFIX + Base64.getEncoder().encodeToString(
                    ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Failed to encrypt password.", e);
        }
    }

    /**
     * A value that is not an encrypted password is returned unchanged, so it is used as plain text
     * and the server judges it.
     */
    public static String decodePassword(String encoded) {
        try {
            byte[] data = Base64.getDecoder().decode(encoded.substring(PREFIX.length()));
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, KEY, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return encoded;
        }
    }
}
