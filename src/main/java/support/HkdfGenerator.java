package support;

import digest.DigestAlgorithm;

import org.bouncycastle.crypto.generators.HKDFBytesGenerator;

/**
 * HKDF (RFC 5869) over the given digest, handed on to BouncyCastle.
 */
public class HkdfGenerator {

    private final HKDFBytesGenerator generator;

    public HkdfGenerator(DigestAlgorithm digest) {
        this.generator = new HKDFBytesGenerator(digest);
    }

    public void init(HkdfParams params) {
        // init must be called before generateBytes.
        generator.init(params);
    }

    /**
     * Writes len bytes of output into out from outOff and returns len.
     */
    public int generateBytes(byte[] out, int outOff, int len) {
        // Successive calls continue the same output. Past 8160 bytes in total (255 times 32),
        // BouncyCastle throws DataLengthException.
        return generator.generateBytes(out, outOff, len);
    }
}
