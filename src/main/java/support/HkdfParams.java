package support;

import org.bouncycastle.crypto.params.HKDFParameters;

/**
 * HKDF input: key material, salt and info; a null salt or info counts as none.
 */
public class HkdfParams extends HKDFParameters {

    public HkdfParams(byte[] ikm, byte[] salt, byte[] info) {
        // BouncyCastle rejects a null ikm with IllegalArgumentException.
        super(ikm, salt, info);
    }
}
