/*
 * Keeps secret keys in the platform's AndroidKeyStore. Each call opens and loads the store again,
 * so no store state is held between calls.
 */
package crypto;

import android.security.keystore.KeyProtection;

import app.pin.crypto.SecretKeyStore;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.SecretKey;

/**
 * Secret keys kept in the platform's "AndroidKeyStore".
 */
public class KeystoreSecretKeyStore implements SecretKeyStore {

    private KeyStore openKeyStore() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore has to be loaded with null before use, because it takes no stream and no
        // password.
        keyStore.load(null);
        return keyStore;
    }

    @Override
    public void saveKey(String alias, SecretKey key, KeyProtection protection) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        // Saving under an alias that is already taken replaces the existing entry.
        openKeyStore().setEntry(alias, new KeyStore.SecretKeyEntry(key), protection);
    }

    @Override
    public SecretKey loadKey(String alias) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        // Returns null when the alias is absent. An entry that is not a secret key makes the cast
        // throw ClassCastException.
        return (SecretKey) openKeyStore().getKey(alias, null);
    }

    public SecretKey getSecretKey(String alias) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        return loadKey(alias);
    }
}
