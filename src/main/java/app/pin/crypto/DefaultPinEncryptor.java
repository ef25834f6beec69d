package app.pin.crypto;

import android.security.keystore.KeyProperties;
import android.security.keystore.KeyProtection;
import android.util.Base64;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The channel keys, and the PIN mask over a key's remote part: AES/CTR with a zero IV under a key
 * derived from the PIN and its pin salt. A wrong PIN gives other bytes of the same length, no error.
 */
public class DefaultPinEncryptor {

    /**
     * Makes and saves the channel's AES key (32 bytes when aes256, else 16) and HMAC-SHA256 key
     * (32 bytes).
     *
     * @return Base64 of the AES key followed by the MAC key
     */
    public static String createNonce(boolean aes256) throws IOException, GeneralSecurityException {
        SecureRandom random = new SecureRandom();
        // The key is 16 or 32 bytes, so AES-128 or AES-256 for the channel.
        byte[] aesKey = new byte[aes256 ? 32 : 16];
        byte[] macKey = new byte[32];
        random.nextBytes(aesKey);
        random.nextBytes(macKey);

        SecretKeyStore keyStore = PinStoreFactory.create();
        // If the second save throws, the new AES key is already stored and no nonce is returned.
        keyStore.saveKey(JsonRequestCodec.KEY_ALIAS, new SecretKeySpec(aesKey, "AES"),
                new PinKeyProtectionFactory().createProtection());
        // The MAC key is limited to signing, which is how ResponseCodec's HMAC uses it.
        keyStore.saveKey(ResponseCodec.KEY_ALIAS, new SecretKeySpec(macKey, "HmacSHA256"),
                new KeyProtection.Builder(KeyProperties.PURPOSE_SIGN).build());

        // The layout is the AES key then the MAC key: 48 bytes (16+32) or 64 bytes (32+32). That
        // is 64 or 88 Base64 chars, and it is split by the same aes256 choice.
        byte[] nonce = new byte[aesKey.length + macKey.length];
        System.arraycopy(aesKey, 0, nonce, 0, aesKey.length);
        System.arraycopy(macKey, 0, nonce, aesKey.length, macKey.length);
        return Base64.encodeToString(nonce, Base64.NO_WRAP);
    }

    /**
     * @return the remote part unmasked with the PIN
     */
    public static byte[] deriveKey(char[] pin, String pinSalt, String remotePart) throws GeneralSecurityException {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        // PBKDF2 runs 10000 iterations for 256 bits, giving a 32-byte mask key and so AES-256.
        // Changing the count or length changes every mask already stored.
        byte[] maskKey = factory.generateSecret(new PBEKeySpec(pin, Base64.decode(pinSalt, Base64.NO_WRAP), 10000, 256)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(maskKey, "AES"), new IvParameterSpec(new byte[16]));
        // CTR keeps the length: the result has exactly as many bytes as the decoded remote part.
        return cipher.doFinal(Base64.decode(remotePart, Base64.NO_WRAP));
    }

    public static String recoverPinHash(char[] pin, String pinSalt, String remotePart) throws GeneralSecurityException {
        return Base64.encodeToString(deriveKey(pin, pinSalt, remotePart), Base64.NO_WRAP);
    }

    /**
     * The same as recoverPinHash: the CTR mask is its own inverse, so this also masks a value
     * under a PIN.
     */
    public static String remaskPinHash(char[] pin, String pinSalt, String remotePart) throws GeneralSecurityException {
        return recoverPinHash(pin, pinSalt, remotePart);
    }
}
