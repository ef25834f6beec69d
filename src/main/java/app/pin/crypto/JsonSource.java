package app.pin.crypto;

import crypto.KeystoreSecretKeyStore;

/**
 * The app's key store.
 */
public class JsonSource extends KeystoreSecretKeyStore {
}
