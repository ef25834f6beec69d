/*
 * Declares a MAC computation over a payload, IV, target and type, and a check of a response MAC
 * against a payload, IV, transaction id and type; implementations may fail with I/O, key-store or
 * key errors.
 */
package app.pin.crypto;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

public interface RemoteVerifier {
    public String computeMac(String payload, String iv, String target, String type) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException;

    public boolean verifyResponse(String payload, String iv, String transId, String type, String mac) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException;
}
