/*
 * Declares a two-way text transform: encode yields a pair of strings and decode takes raw bytes
 * plus a parameter string.
 */
package app.pin.crypto;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import miteno.message.StringPair;

public interface TextCodec {
    StringPair encode(String text) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;
    /**
     * Takes bytes rather than the encoded string, so a caller holding encode's Base64 output must
     * decode it first; params may be ignored, as in Utf8TextCodec.
     */
    String decode(final byte[] encodedText, final String params) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;
}
