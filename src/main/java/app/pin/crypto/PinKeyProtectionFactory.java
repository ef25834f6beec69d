/*
 * Builds key-store protection for an AES-CBC encrypt and decrypt key with PKCS7 padding and no
 * user-authentication requirement; randomized encryption is off, so a caller may pass its own IV.
 */
package app.pin.crypto;

import android.security.keystore.KeyProperties;
import android.security.keystore.KeyProtection;

import miteno.message.KeyProtectionFactory;

public class PinKeyProtectionFactory implements KeyProtectionFactory {
    @Override
    public KeyProtection createProtection() {
        return new KeyProtection.Builder(KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .setRandomizedEncryptionRequired(false)
                .build();
    }
}
