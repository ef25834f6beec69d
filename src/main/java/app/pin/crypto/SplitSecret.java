package app.pin.crypto;

import android.util.Base64;

import java.math.BigInteger;
import java.security.SecureRandom;

public class SplitSecret {
    private final byte[] combined;
    private byte[] maskShare;
    private byte[] randomShare;

    private SplitSecret(byte[] key) {
        this.combined = key;
    }

    private SplitSecret(byte[] randomBytes, byte[]maskBytes) {
        final BigInteger first = new BigInteger(randomBytes);
        final BigInteger second = new BigInteger(maskBytes);
        this.combined = first.add(second).toByteArray();
        maskShare = maskBytes;
        randomShare = randomBytes;
    }

    public static SplitSecret fromBase64Shares(String randomShare64, String maskShare64) {
        return new SplitSecret(Base64.decode(randomShare64, Base64.NO_WRAP), Base64.decode(maskShare64, Base64.NO_WRAP));
    }

    public static SplitSecret fromCombined(byte[] combined) {
        return new SplitSecret(combined);
    }

    private void generateShares() {
        if (maskShare != null) {
            return;
        }
        byte[] randomBytes = new byte[combined.length];
        SecureRandom sr = new SecureRandom();
        sr.nextBytes(randomBytes);
        BigInteger rand = new BigInteger(randomBytes);

        final BigInteger k = new BigInteger(combined);
        final BigInteger m = k.subtract(rand);
        maskShare = m.toByteArray();
        randomShare = randomBytes;
    }

    public String getRandomShare() {
        generateShares();
        return Base64.encodeToString(randomShare, Base64.NO_WRAP);
    }

    public String getCombined() {
        return Base64.encodeToString(combined, Base64.NO_WRAP);
    }

    public String getMaskShare() {
        generateShares();
        return Base64.encodeToString(maskShare, Base64.NO_WRAP);
    }
}
