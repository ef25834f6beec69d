/*
 * Describes where secret keys are saved and loaded by alias. Both codecs and createNonce use it
 * with their fixed aliases.
 */
package app.pin.crypto;

import android.security.keystore.KeyProtection;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.SecretKey;

public interface SecretKeyStore {
    /**
     * The KeyProtection decides how the saved key may be used afterwards.
     */
    void saveKey(String alias, SecretKey key, KeyProtection protection) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException;

    /**
     * @return the key saved under the alias, or null when there is none
     */
    SecretKey loadKey(String alias) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException;
}
