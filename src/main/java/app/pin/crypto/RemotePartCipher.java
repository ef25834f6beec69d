/*
 * Derives an AES working key by encrypting a fixed seed under a protection key, then uses it to
 * encrypt and decrypt Base64 strings and byte arrays. setUpKeys makes a new protection key, builds
 * the encrypting cipher and stores the key under pinprotectionkey; getPinCipher reloads it as a
 * cipher, and setDecryptionKey runs the seed through that cipher to rebuild the same working key
 * and both ciphers.
 */
package app.pin.crypto;

import android.util.Base64;
import android.util.Log;

import miteno.message.KeyProtectionFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts the remote part.
 */
public class RemotePartCipher {
    private static final String logTag = RemotePartCipher.class.getSimpleName();
    /**
     * Created per instance; it must hold the protection key between setUpKeys and getPinCipher.
     */
    private final SecretKeyStore keyStore;

    /**
     * Null until setUpKeys or setDecryptionKey runs; the encrypt methods throw
     * IllegalArgumentException while it is null.
     */
    private Cipher encryptCipher;
    /**
     * Set only by setDecryptionKey, so decrypting after setUpKeys alone throws
     * IllegalArgumentException.
     */
    private Cipher decryptCipher;
    /**
     * For NoPadding its length must be a multiple of 16 bytes; the ciphertext keeps that length
     * and so sets the working key's size.
     */
    private static final byte[] seedBytes = "gUZ(Z)Z6ZcZ1NvejKw=!pQuY%P8A4o5B".getBytes(StandardCharsets.UTF_8);
    private static final KeyProtectionFactory protectionFactory = new AuthRequiredKeyProtectionFactory();

    public RemotePartCipher() {
        keyStore = new JsonSource();
    }

    /**
     * Always encrypts with a 16-byte zero IV and no padding, so the same key and input give the
     * same output, which lets setDecryptionKey rebuild the working key; inputs that are not a
     * multiple of 16 bytes make doFinal throw IllegalBlockSizeException.
     */
    private Cipher createCipher(SecretKey key) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        byte[] ivBytes = new byte[16];
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(ivBytes));
        return cipher;
    }

    public String decryptRemotePart(String encryptedRemotePartb64) throws BadPaddingException, IllegalBlockSizeException {
        Log.d(logTag, "EncryptedRemotePart:" + encryptedRemotePartb64);
        if (decryptCipher == null) {
            Log.e(logTag, "Missing cipher");
            throw new IllegalArgumentException("Missing cipher");
        }
        final byte[] encryptedRemotePart = Base64.decode(encryptedRemotePartb64, Base64.NO_WRAP);
        final byte[] decryptedRemotePart = decryptCipher.doFinal(encryptedRemotePart);
        return Base64.encodeToString(decryptedRemotePart, Base64.NO_WRAP);
    }

    /**
     * Each call makes a new 256-bit protection key, replacing the working key; decryptCipher is
     * left as it was.
     */
    public void setUpKeys() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        keyGenerator.init(256);
        SecretKey protectionKey = keyGenerator.generateKey();
        Cipher initCipher = createCipher(protectionKey);
        byte[] secretKeyBytes = initCipher.doFinal(seedBytes);
        Log.d(logTag, "Key length= " + secretKeyBytes.length);
        SecretKey secretKey = new SecretKeySpec(secretKeyBytes, "AES");
        encryptCipher = createCipher(secretKey);

        // The alias must match the one getPinCipher loads.
        keyStore.saveKey("pinprotectionkey", protectionKey, protectionFactory.createProtection());
    }

    /**
     * Given an encrypting cipher from getPinCipher, encrypting the seed reproduces the working key
     * bytes from setUpKeys; a null cipher returns with no change.
     */
    public void setDecryptionKey(Cipher cipher) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (cipher == null) {
            Log.d(logTag, "Null cipher");
            return;
        }
        byte[] secretKeyBytes = cipher.doFinal(seedBytes);

        SecretKeySpec secretKey = new SecretKeySpec(secretKeyBytes, "AES");

        encryptCipher = createCipher(secretKey);

        // Mirrors createCipher in DECRYPT_MODE with the same zero IV, so it undoes encryptCipher.
        Cipher dcipher = Cipher.getInstance("AES/CBC/NoPadding");
        byte[] ivBytes = new byte[16];

        dcipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(ivBytes));
        decryptCipher = dcipher;
    }

    /**
     * doFinal resets the cipher, so each call starts again from the same IV.
     */
    public byte[] encryptBytes(byte[] payload) throws BadPaddingException, IllegalBlockSizeException {
        if (encryptCipher == null) {
            Log.e(logTag, "Missing cipher");
            throw new IllegalArgumentException("Missing cipher");
        }
        return encryptCipher.doFinal(payload);
    }

    public String decryptBase64(String payload64) throws BadPaddingException, IllegalBlockSizeException {
        if (decryptCipher == null) {
            Log.e(logTag, "Missing cipher");
            throw new IllegalArgumentException("Missing cipher");
        }
        final byte[] encryptedPayload = Base64.decode(payload64, Base64.NO_WRAP);
        final byte[] decryptedPayload = decryptCipher.doFinal(encryptedPayload);
        return Base64.encodeToString(decryptedPayload, Base64.NO_WRAP);
    }

    /**
     * Throws IllegalArgumentException if the store returns null for the alias.
     */
    public Cipher getPinCipher() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, NoSuchPaddingException {
        final SecretKey pinKey = keyStore.loadKey("pinprotectionkey");
        if (pinKey == null) {
            throw new IllegalArgumentException("PIN protection key has not been initalized. Did you enroll a PIN with biometric protection?");
        }
        return createCipher(pinKey);
    }

    /**
     * Output keeps the input length, e.g. 48 bytes in give 48 bytes, 64 Base64 characters, out.
     */
    public String encryptRemotePart(String remotePartb64) throws BadPaddingException, IllegalBlockSizeException {
        if (encryptCipher == null) {
            Log.e(logTag, "Missing cipher");
            throw new IllegalArgumentException("Missing cipher");
        }
        final byte[] remotePart = Base64.decode(remotePartb64, Base64.NO_WRAP);
        final byte[] encryptedRemotePart = encryptCipher.doFinal(remotePart);
        final String encryptedPartb64 = Base64.encodeToString(encryptedRemotePart, Base64.NO_WRAP);
        Log.d(logTag, "EncryptedRemotePart:" + encryptedPartb64);
        return encryptedPartb64;
    }
}
