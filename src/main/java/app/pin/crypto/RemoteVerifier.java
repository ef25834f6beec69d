package app.pin.crypto;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

public interface RemoteVerifier {
    public String requestToken(String ownerPartb64, String clientPartb64, String sessionPartb64, String remotePartb64) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException;

    public boolean verifyResponse(String nonceb64, String ownerPartb64, String clientPartb64, String sessionPartb64, String remotePartb64) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException;
}
