/*
 * Computes the PIN hashes and proof strings. Every hash is SHA-256 written as 64 lowercase hex
 * characters by toHex. The three PIN methods return the same value for the same inputs, so a login
 * hash matches a verifier made earlier from the same salt, uuid and PIN. combineShares is the one
 * step that encrypts rather than hashes.
 */
package app.pin.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * PIN hashes and proofs. The login hash, the verifier and the pin part are one value, the hex
 * SHA-256 of salt || uuid || pin, which the server keeps as the key's verifier.
 */
public class PinCrypto {

    /**
     * The salt bytes, the UTF-8 uuid and the UTF-8 PIN are fed in that order with no separators
     * between them.
     */
    public static String hashPinWithSalt(char[] pin, String uuid, byte[] salt) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(salt);
        digest.update(uuid.getBytes(StandardCharsets.UTF_8));
        digest.update(new String(pin).getBytes(StandardCharsets.UTF_8));
        return toHex(digest.digest());
    }

    public static String computeLoginHash(char[] pin, String uuid, byte[] salt) throws NoSuchAlgorithmException {
        return hashPinWithSalt(pin, uuid, salt);
    }

    public static String createVerifier(char[] pin, String uuid, byte[] salt) throws NoSuchAlgorithmException {
        return hashPinWithSalt(pin, uuid, salt);
    }

    public static String buildPinPart(char[] pin, String uuid, byte[] salt) throws NoSuchAlgorithmException {
        return hashPinWithSalt(pin, uuid, salt);
    }

    /**
     * Hex SHA-256 of salt || uuid || pin || index, the index as decimal text.
     */
    public static String buildIndexedPinPart(char[] pin, String uuid, byte[] salt, int index) throws NoSuchAlgorithmException {
        // This repeats the hashPinWithSalt input and adds the index, so index 12 appends "12" and
        // index -1 appends "-1".
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(salt);
        digest.update(uuid.getBytes(StandardCharsets.UTF_8));
        digest.update(new String(pin).getBytes(StandardCharsets.UTF_8));
        digest.update(Integer.toString(index).getBytes(StandardCharsets.UTF_8));
        return toHex(digest.digest());
    }

    public static String computeScrambler(String serverB) throws NoSuchAlgorithmException {
        return sha256Hex(serverB);
    }

    /**
     * The three strings are joined as text before hashing, so the proof depends on all of them and
     * on their order.
     */
    public static String computeClientProof(String loginHash, String serverB, String scrambler) throws NoSuchAlgorithmException {
        return sha256Hex(loginHash + serverB + scrambler);
    }

    public static byte[] decodeServerPart(String serverB) {
        return Base64.decode(serverB, Base64.NO_WRAP);
    }

    public static byte[] decodeIndexedPart(String serverPart, int index) {
        return Base64.decode(serverPart, Base64.NO_WRAP);
    }

    /**
     * Encrypts the server's challenge under the key with a fresh IV.
     *
     * @return the IV first, the ciphertext second
     */
    public static ShareTuple combineShares(byte[] challenge, byte[] key) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        // An AES key must be 16, 24 or 32 bytes, or init throws InvalidKeyException.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        // The ciphertext is padded to whole 16-byte blocks, so a 20-byte challenge gives 32 bytes.
        return new ShareTuple(iv, cipher.doFinal(challenge));
    }

    private static String sha256Hex(String text) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        return toHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // %02x on a byte prints its unsigned value, so (byte) -1 becomes "ff" and 32 bytes
            // become 64 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
