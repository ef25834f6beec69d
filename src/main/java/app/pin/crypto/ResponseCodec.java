/*
 * Signs and checks channel messages with HMAC-SHA256 under the MAC key kept at KEY_ALIAS.
 * computeMac builds the signed text and returns the tag as Base64. verifyResponse recomputes the
 * tag for the received parts and compares it with the received tag.
 */
package app.pin.crypto;

import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Mac;

/**
 * MACs the channel's messages with the HMAC-SHA256 key saved by DefaultPinEncryptor.createNonce,
 * over payload|iv|target|type; a null part counts as "".
 */
public class ResponseCodec implements RemoteVerifier {
    static final String KEY_ALIAS = "channelmackey";

    private final SecretKeyStore keyStore;

    public ResponseCodec(SecretKeyStore keyStore) {
        this.keyStore = keyStore;
    }

    @Override
    public String computeMac(String payload, String iv, String target, String type) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(keyStore.loadKey(KEY_ALIAS));
        // The parts are joined with "|", so payload "p", iv null, target "t" and type "x" give
        // "p||t|x". A null part and an empty part produce the same tag.
        String text = orEmpty(payload) + "|" + orEmpty(iv) + "|" + orEmpty(target) + "|" + orEmpty(type);
        return Base64.encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    @Override
    public boolean verifyResponse(String payload, String iv, String transId, String type, String mac) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        // A missing tag fails at once, without loading the key.
        if (mac == null) {
            return false;
        }
        // The transaction id takes the target slot in the signed text.
        String expected = computeMac(payload, iv, transId, type);
        // MessageDigest.isEqual compares every byte rather than stopping at the first difference.
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), mac.getBytes(StandardCharsets.UTF_8));
    }

    private static String orEmpty(String part) {
        return part == null ? "" : part;
    }
}
