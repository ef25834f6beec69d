/*
 * Exercises the PIN crypto package under Robolectric with the AndroidKeyStore provider installed.
 * A message sealed by JsonRequestCodec and MACed by ResponseCodec must open through MessageCodec,
 * and a changed MAC input, a swapped payload or a missing MAC must each throw
 * IllegalArgumentException. It also checks that a key part masked by DefaultPinEncryptor comes
 * back unchanged only for the same PIN and salt, and that SplitSecret's two shares join back to
 * the key part.
 */
package app.pin.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.util.Base64;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import miteno.message.MessageBody;
import miteno.message.StringPair;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AndroidKeyStoreProvider;

/** The encrypted, MAC-checked channel, the PIN mask over a key part and the PUK's shares of it. */
@RunWith(RobolectricTestRunner.class)
public class ChannelCryptoTest {

    private SecretKeyStore keyStore;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        keyStore = PinStoreFactory.create();
    }

    /**
     * Builds the map a server message arrives as: payload and iv from sealing the JSON, a fixed
     * transid and type, and a MAC over those four computed with the same key store, so
     * decodeMessage sees a well-formed message.
     */
    private Map<String, String> answer(String json) throws Exception {
        StringPair sealed = new JsonRequestCodec(keyStore).encode(json);
        Map<String, String> data = new HashMap<>();
        data.put("payload", sealed.getFirst());
        data.put("iv", sealed.getSecond());
        data.put("transid", "T1");
        data.put("type", "message");
        data.put("mac", new ResponseCodec(keyStore).computeMac(sealed.getFirst(), sealed.getSecond(), "T1", "message"));
        return data;
    }

    @Test
    public void channelRoundTripsAndRefusesAlteredMessages() throws Exception {
        // createNonce(true) decodes to 64 bytes and createNonce(false) to 48, both as Base64
        // without line breaks.
        assertEquals(64, Base64.decode(DefaultPinEncryptor.createNonce(true), Base64.NO_WRAP).length);
        assertEquals(48, Base64.decode(DefaultPinEncryptor.createNonce(false), Base64.NO_WRAP).length);
        MessageCodec codec = new MessageCodec(new JsonRequestCodec(keyStore), new ResponseCodec(keyStore), null);

        Map<String, String> good = answer("{\"message\":\"hello\"}");
        assertEquals("hello", ((MessageBody) codec.decodeMessage(good).getBody()).getMessage());

        Map<String, String> badMac = answer("{\"message\":\"hello\"}");
        // The MAC is computed with transid T2 while the map still carries T1, so only the MAC
        // input differs.
        badMac.put("mac", new ResponseCodec(keyStore).computeMac(badMac.get("payload"), badMac.get("iv"), "T2", "message"));
        assertThrows(IllegalArgumentException.class, () -> codec.decodeMessage(badMac));

        Map<String, String> badPayload = answer("{\"message\":\"hello\"}");
        // The payload of a second, separately sealed message replaces the first while iv and mac
        // stay, so the MAC no longer matches.
        badPayload.put("payload", answer("{\"message\":\"other\"}").get("payload"));
        assertThrows(IllegalArgumentException.class, () -> codec.decodeMessage(badPayload));

        Map<String, String> noMac = answer("{\"message\":\"hello\"}");
        noMac.remove("mac");
        assertThrows(IllegalArgumentException.class, () -> codec.decodeMessage(noMac));
    }

    @Test
    public void pinMaskGivesTheValueBackOnlyForTheRightPin() throws Exception {
        byte[] keyPart = new byte[32];
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(keyPart);
        new SecureRandom().nextBytes(salt);
        String pinSalt = Base64.encodeToString(salt, Base64.NO_WRAP);
        // A random 32-byte key part is masked under PIN 2468 and a random 16-byte salt; deriveKey
        // must return it for the same PIN, and for 2469 a value of the same length that differs.
        String masked = DefaultPinEncryptor.remaskPinHash("2468".toCharArray(), pinSalt,
                Base64.encodeToString(keyPart, Base64.NO_WRAP));

        assertArrayEquals(keyPart, DefaultPinEncryptor.deriveKey("2468".toCharArray(), pinSalt, masked));
        byte[] wrong = DefaultPinEncryptor.deriveKey("2469".toCharArray(), pinSalt, masked);
        assertEquals(keyPart.length, wrong.length);
        assertFalse(java.util.Arrays.equals(keyPart, wrong));
    }

    @Test
    public void pukSharesJoinBackToAnyKeyPart() {
        // The first byte is forced to 0x00, 0x01, 0x7F, 0x80 and 0xFF, twenty random key parts
        // each, to cover both ends of the signed and unsigned byte range.
        for (int first : new int[] {0x00, 0x01, 0x7F, 0x80, 0xFF}) {
            for (int round = 0; round < 20; round++) {
                byte[] keyPart = new byte[32];
                new SecureRandom().nextBytes(keyPart);
                keyPart[0] = (byte) first;
                SplitSecret split = SplitSecret.fromCombined(keyPart);
                String joined = SplitSecret.fromBase64Shares(split.getRandomShare(), split.getMaskShare()).getCombined();
                assertArrayEquals(keyPart, Base64.decode(joined, Base64.NO_WRAP));
            }
        }
    }
}
