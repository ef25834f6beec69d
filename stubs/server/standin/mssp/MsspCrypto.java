// Stand-in for the MSSP server (test code): the server side of the crypto in shared/protocol.md — the
// channel (AES-CBC + HMAC-SHA256), the EC tokendata of enrolldata (ECDH secp384r1 + HKDF-SHA256 + AES-256-CBC)
// with the SAM private key, the PIN proofs, key parts, user key pairs, self-signed certificates and signatures.
package standin.mssp;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.params.HKDFParameters;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Base64;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class MsspCrypto {

    private MsspCrypto() {
    }

    static final SecureRandom RANDOM = new SecureRandom();

    /** The keyref of the SAM key the stand-in holds (the app offers it in verifyqr's "samkeys"). */
    static final String SAM_KEYREF = "EC-SAM01";

    /** The private half of the SAM key that SamKeyProvider ships (Base64 PKCS#8, secp384r1). */
    static final String SAM_PRIVATE_KEY =
            "MIG2AgEAMBAGByqGSM49AgEGBSuBBAAiBIGeMIGbAgEBBDDqdfQOp2t7fljDjpBOdGQccqOoZNfeCBUCLTmF4FoZoeik1qq+PKpHkkNukcm5"
            + "BIWhZANiAATlq0UhtUShOJcPwecpxvXMdJEnLz/JT0N6xQAXvsCg5vtJGKCBBef3EsHYCzrCqWC642wtKnHYl0HeB5xUsl1xakZrSEwfEywX"
            + "6DSndtcOldyfRR5RZIqiSa2DDCSvvZo=";

    private static final X9ECParameters P384 = CustomNamedCurves.getByName("secp384r1");

    // ---- Base64 (no line wraps), random values

    static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    static byte[] unb64(String s) {
        if (s == null) {
            throw new IllegalArgumentException("missing Base64 value");
        }
        return Base64.getDecoder().decode(s.replaceAll("\\s", ""));
    }

    static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    /** A random token of letters and digits (never ':' so that it fits in an activation code). */
    static String token(int n) {
        final String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder(n);
        for (int k = 0; k < n; k++) {
            sb.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return sb.toString();
    }

    static String otp() {
        return String.format("%06d", RANDOM.nextInt(1_000_000));
    }

    /**
     * A key part K: 32 random bytes whose first byte is 1..127, so that the app's SplitSecret (BigInteger
     * arithmetic) sees a positive number whose two's-complement form is exactly 32 bytes long.
     */
    static byte[] newKeyPart() {
        byte[] k = random(32);
        k[0] = (byte) (1 + RANDOM.nextInt(127));
        return k;
    }

    // ---- the channel

    static byte[] aesCbc(boolean encrypt, byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
        // PKCS5Padding is the JDK's name for what the app calls PKCS7Padding (the same for AES).
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new IvParameterSpec(iv));
        return c.doFinal(data);
    }

    /** ResponseCodec.computeMac: Base64(HMAC-SHA256(macKey, payload|iv|target|type)), a null part as "". */
    static String mac(byte[] macKey, String payload, String iv, String target, String type) {
        try {
            Mac m = Mac.getInstance("HmacSHA256");
            m.init(new SecretKeySpec(macKey, "HmacSHA256"));
            String text = nz(payload) + "|" + nz(iv) + "|" + nz(target) + "|" + nz(type);
            return b64(m.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean sameText(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    // ---- the SAM key and the EC tokendata of enrolldata

    /** The private scalar of a Base64 PKCS#8 EC key on secp384r1 (whitespace in the text is ignored). */
    static BigInteger samScalar(String pkcs8B64) {
        PrivateKeyInfo info = PrivateKeyInfo.getInstance(unb64(pkcs8B64));
        try {
            org.bouncycastle.asn1.sec.ECPrivateKey ec =
                    org.bouncycastle.asn1.sec.ECPrivateKey.getInstance(ASN1Sequence.getInstance(info.parsePrivateKey()));
            BigInteger d = ec.getKey();
            if (d.signum() <= 0 || d.compareTo(P384.getN()) >= 0) {
                throw new IllegalArgumentException("SAM key scalar out of range");
            }
            return d;
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException("not an EC PKCS#8 key", e);
        }
    }

    /**
     * Reverses MessageCodec's EC branch: ECDH on secp384r1 between the app's one-off key ("publickey", Base64
     * X.509) and the SAM key, HKDF-SHA256 (no salt, no info) -> 32 bytes, AES-256-CBC with "iv".
     */
    static byte[] decryptTokenData(BigInteger samScalar, String appPublicKeyB64, String ivB64, String dataB64)
            throws GeneralSecurityException {
        SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(unb64(appPublicKeyB64));
        ECPoint q = P384.getCurve().decodePoint(spki.getPublicKeyData().getBytes());
        if (!q.isValid()) {
            throw new GeneralSecurityException("app public key is not on secp384r1");
        }
        ECPoint shared = q.multiply(samScalar).normalize();
        if (shared.isInfinity()) {
            throw new GeneralSecurityException("degenerate ECDH");
        }
        byte[] z = shared.getAffineXCoord().getEncoded(); // 48 bytes, as a JCA "ECDH" KeyAgreement gives
        HKDFBytesGenerator hkdf = new HKDFBytesGenerator(new SHA256Digest());
        hkdf.init(new HKDFParameters(z, null, null));
        byte[] aesKey = new byte[32];
        hkdf.generateBytes(aesKey, 0, 32);
        return aesCbc(false, aesKey, unb64(ivB64), unb64(dataB64));
    }

    // ---- PIN proofs (protocol.md "PIN checks")

    static String sha256Hex(String text, boolean upper) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(64);
            for (byte b : h) {
                sb.append(String.format(upper ? "%02X" : "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /*
     * Reading of PinCrypto (protocol.md "PIN checks", callers MitenoPinManagement.validatePIN / validatePUK):
     * the verifier is kept as the hex text the app sent. serverb travels as the Base64 text of a random 32-byte
     * challenge, and computeScrambler / computeClientProof take it as that String (only decodeServerPart /
     * decodeIndexedPart Base64-decode it, for signing). "||" joins the strings, and SHA-256 runs over the UTF-8
     * bytes of the joined text:
     *     u  = hex SHA-256(serverb)
     *     m1 = hex SHA-256(verifier + serverb + u)
     * Hex digits are written in the case the app's own hex uses, read off the verifier it sent (lower case
     * unless that has upper-case letters); m1 is compared ignoring case.
     */
    static String expectedM1(String verifier, String serverB) {
        boolean upper = !verifier.equals(verifier.toLowerCase());
        String u = sha256Hex(serverB, upper);
        return sha256Hex(verifier + serverB + u, upper);
    }

    static boolean proofMatches(String verifier, String serverB, String m1) {
        if (verifier == null || serverB == null || m1 == null) {
            return false;
        }
        String expected = expectedM1(verifier, serverB).toLowerCase();
        return sameText(expected, m1.toLowerCase());
    }

    /** The server's answer proof (the app does not check it): hex SHA-256(serverb + m1 + verifier). */
    static String m2(String verifier, String serverB, String m1) {
        return sha256Hex(serverB + m1 + verifier, !verifier.equals(verifier.toLowerCase()));
    }

    /**
     * PinCrypto.combineShares reversed: AES/CBC (K, iv) over the keypart must give back the challenge bytes.
     * A wrong PIN gives the app a wrong K: the padding fails or other bytes come out.
     */
    static boolean keyPartMatches(byte[] keyPartK, String keyPartB64, String ivB64, byte[] challenge) {
        try {
            byte[] plain = aesCbc(false, keyPartK, unb64(ivB64), unb64(keyPartB64));
            return MessageDigest.isEqual(plain, challenge);
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }

    // ---- user keys, certificates and signatures

    /** RSA of the key definition's size (2048 when none), or EC P-256 for key type E. */
    static KeyPair newKeyPair(char keyType, Integer size) throws GeneralSecurityException {
        if (keyType == 'E') {
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
            g.initialize(new ECGenParameterSpec("secp256r1"), RANDOM);
            return g.generateKeyPair();
        }
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(new RSAKeyGenParameterSpec(size == null ? 2048 : size, RSAKeyGenParameterSpec.F4), RANDOM);
        return g.generateKeyPair();
    }

    static String signatureAlgorithm(KeyPair kp) {
        return "EC".equals(kp.getPrivate().getAlgorithm()) ? "SHA256withECDSA" : "SHA256withRSA";
    }

    static X509Certificate selfSigned(KeyPair kp, String subjectDn, Date notBefore, Date notAfter)
            throws GeneralSecurityException {
        try {
            X500Name name = new X500Name(subjectDn);
            X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, new BigInteger(63, RANDOM).add(BigInteger.ONE),
                    notBefore, notAfter, name, kp.getPublic());
            return new JcaX509CertificateConverter()
                    .getCertificate(b.build(new JcaContentSignerBuilder(signatureAlgorithm(kp)).build(kp.getPrivate())));
        } catch (org.bouncycastle.operator.OperatorCreationException | java.security.cert.CertificateException e) {
            throw new GeneralSecurityException(e);
        }
    }

    static byte[] sign(PrivateKey key, String algorithm, byte[] data) throws GeneralSecurityException {
        Signature s = Signature.getInstance(algorithm);
        s.initSign(key);
        s.update(data);
        return s.sign();
    }
}
