/*
 * Splits a key into two additive shares and joins them back, treating byte arrays as signed
 * big-endian integers so that key equals random share plus mask share. Shares are made lazily once
 * per instance, or taken as given when built from Base64 shares.
 */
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
        final BigInteger random = new BigInteger(randomBytes);
        final BigInteger mask = new BigInteger(maskBytes);
        // The sum is the key as a signed number: its low bytes, sign-extended to the random share's
        // length (the key's), give the key's own bytes back.
        final byte[] sum = random.add(mask).toByteArray();
        this.combined = new byte[randomBytes.length];
        // Copies the sum's bytes from the right and fills leading places with its sign, e.g. a sum
        // of -2, [0xFE], placed into two bytes gives [0xFF,0xFE].
        for (int i = 1; i <= combined.length; i++) {
            combined[combined.length - i] = i <= sum.length ? sum[sum.length - i] : (byte) (sum[0] >> 7);
        }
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
        // Shares already exist, so both getters return a matching pair.
        if (maskShare != null) {
            return;
        }
        byte[] randomBytes = new byte[combined.length];
        new SecureRandom().nextBytes(randomBytes);
        // A zero-length key makes this throw NumberFormatException.
        BigInteger random = new BigInteger(randomBytes);

        final BigInteger key = new BigInteger(combined);
        final BigInteger mask = key.subtract(random);
        // The mask is in minimal two's complement form and may differ in length from the key, e.g.
        // key [0x80] with random [0x7F] gives -255, that is [0xFF,0x01].
        maskShare = mask.toByteArray();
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
