package fi.cyravan.alaudacore.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The activation code and key definition rules that activation rests on. */
@RunWith(RobolectricTestRunner.class)
public class ActivationCodeTest {

    /**
     * Base64-encodes text without line breaks, the form the fifth token of a code takes.
     */
    private static String urls(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Test
    public void parsesTheSixTokens() {
        long before = System.currentTimeMillis();
        ActivationCode code = new ActivationCode("T1:qr:enroll:10:" + urls("http://127.0.0.1:1/|http://127.0.0.1:2/")
                + ":BP01R2048,SP02R2048,BF1AE256");

        assertTrue(code.isValid());
        assertEquals("T1", code.getTransId());
        assertEquals("qr", code.getQrToken());
        assertEquals("enroll", code.getEnrollToken());
        assertEquals("http://127.0.0.1:1/", code.getMsspUrl());
        assertEquals("http://127.0.0.1:2/", code.getSecondaryUrl());
        // The fourth token 10 gives a deadline ten minutes ahead: 10 × 60,000 = 600,000 ms after
        // the time taken before parsing, with ten seconds of slack.
        long timeout = code.getActivationTimeout() - before;
        assertTrue(timeout >= 600_000L && timeout < 610_000L);
        // Only mode B definitions are kept, in their order.
        List<KeyDefinition> definitions = code.getKeyDefinitions();
        assertEquals(2, definitions.size());
        assertEquals("01", definitions.get(0).getKeyIndex());
        assertEquals("1A", definitions.get(1).getKeyIndex());
    }

    @Test
    public void urlsAndWrongTokenCountsAreInvalid() {
        assertFalse(new ActivationCode("1000").isValid());
        assertNull(new ActivationCode("1000").getTransId());
        assertTrue(new ActivationCode("1000").getKeyDefinitions().isEmpty());
        assertFalse(new ActivationCode("a:b:c:10:" + urls("x") + ":BP01R2048:extra").isValid());
        // Split on colons, this text has seven tokens, since the scheme adds one.
        assertFalse(new ActivationCode("https://a:b:c:10:" + urls("x") + ":BP01R2048").isValid());
    }

    @Test
    public void keyDefinitionParsesAndPrintsBack() {
        KeyDefinition definition = new KeyDefinition("BP01R2048");
        assertEquals(KeyDefinition.Mode.B17, definition.getMode());
        assertEquals(KeyDefinition.AuthType.PIN, definition.getAuth());
        assertEquals("01", definition.getKeyIndex());
        assertEquals(Integer.valueOf(2048), definition.getKeysize());
        assertEquals("BP01R2048", definition.toString());
        assertEquals(definition, KeyDefinition.fromString("BP01R2048,BF02E256").get(0));

        // With nothing after the trailing letter the key size is null. Too short a string or a
        // non-hex index throws KeyDefinitionException.
        assertNull(new KeyDefinition("BF02E").getKeysize());
        assertThrows(KeyDefinition.KeyDefinitionException.class, () -> new KeyDefinition("BP0"));
        assertThrows(KeyDefinition.KeyDefinitionException.class, () -> new KeyDefinition("BPzzR2048"));
    }
}
