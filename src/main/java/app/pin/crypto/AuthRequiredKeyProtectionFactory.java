/*
 * Builds key-store protection for an AES-CBC key without padding that needs user authentication
 * and stays valid after new biometric enrollment; caller-chosen IVs are allowed.
 */
package app.pin.crypto;

import android.security.keystore.KeyProperties;
import android.security.keystore.KeyProtection;

import miteno.message.KeyProtectionFactory;

public class AuthRequiredKeyProtectionFactory implements KeyProtectionFactory {
    @Override
    public KeyProtection createProtection() {
        return new KeyProtection.Builder(KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(false)
                .setUserAuthenticationValidityDurationSeconds(-1)
                .setUserAuthenticationRequired(true)
                .setInvalidatedByBiometricEnrollment(false)
                .build();
    }
}
