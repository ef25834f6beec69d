package digest;

import org.bouncycastle.crypto.digests.SHA256Digest;

/**
 * The SHA-256 digest used for HKDF.
 */
public class DigestAlgorithm extends SHA256Digest {
}
