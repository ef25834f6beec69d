/*
 * Turns text into an AES-CBC ciphertext and back, using the channel key loaded from the key store
 * on every call. encode picks a new random IV each time and returns the IV alongside the
 * ciphertext. decode needs that same IV back to recover the text. The key under KEY_ALIAS must
 * already have been saved by createNonce.
 */
package app.pin.crypto;

import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

import miteno.message.StringPair;

/**
 * Encrypts the channel's payloads with the AES key saved by DefaultPinEncryptor.createNonce: the
 * payload and a fresh IV, both Base64.
 */
public class JsonRequestCodec implements TextCodec {
    static final String KEY_ALIAS = "channelaeskey";

    private final SecretKeyStore keyStore;

    public JsonRequestCodec(SecretKeyStore keyStore) {
        this.keyStore = keyStore;
    }

    @Override
    public StringPair encode(String text) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] iv = new byte[16];
        // A fresh IV per message means the same text gives a different ciphertext each time.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keyStore.loadKey(KEY_ALIAS), new IvParameterSpec(iv));
        // PKCS7 padding always adds at least one byte, so 5 bytes of UTF-8 become 16 and exactly
        // 16 bytes become 32.
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        // The ciphertext comes first in the pair and the IV second, both Base64 without line
        // breaks. A 16-byte IV is 24 Base64 characters.
        return new StringPair(Base64.encodeToString(encrypted, Base64.NO_WRAP), Base64.encodeToString(iv, Base64.NO_WRAP));
    }

    @Override
    public String decode(byte[] encodedText, String params) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // params is the Base64 IV from encode, while encodedText is the raw ciphertext bytes, not
        // Base64.
        byte[] iv = Base64.decode(params, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.DECRYPT_MODE, keyStore.loadKey(KEY_ALIAS), new IvParameterSpec(iv));
        // A wrong key or IV usually fails the padding check with BadPaddingException rather than
        // returning text.
        return new String(cipher.doFinal(encodedText), StandardCharsets.UTF_8);
    }
}
