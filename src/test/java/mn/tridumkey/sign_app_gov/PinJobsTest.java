/*
 * Runs the app's PIN and PUK calls through app.call and checks each reply's kind, code and
 * localized message. Each test first calls activate, which sets PIN 2468 for key 01 and PIN 13579
 * for key 02. A successful validatePin returns a transid. generatePUKCode needs one such transid
 * per key as proof that the key's PIN was validated, so the PUK tests validate both PINs first.
 * Three wrong PINs or PUKs in a row give code 402 and block that key or the PUK.
 */
package mn.tridumkey.sign_app_gov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import fi.cyravan.alaudacore.api.MitenoClient;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import start.AppHost;

/** The PIN and PUK jobs of the channel, against the MSSP stand-in. */
public class PinJobsTest extends JobsTestBase {

    AppHost.Reply validatePin(String keyId, String pin) {
        return app.call("validatePin", args("currentKeyID", keyId, "pinCode", pin));
    }

    String transId(String keyId, String pin) {
        // The transid taken from the reply value is what generatePUKCode later cites for this
        // key's validated PIN.
        return (String) ((Map<?, ?>) validatePin(keyId, pin).value).get("transid");
    }

    Object generatePuk(String transid01, String transid02) {
        // The PINs and key ids must be the ones each test gave to activate, because each entry is
        // checked against the validation its transid names.
        return app.call("generatePUKCode", args("pinKeyIds", Arrays.asList(
                args("pin", "2468", "keyId", "01", "transid", transid01),
                args("pin", "13579", "keyId", "02", "transid", transid02)))).value;
    }

    void assertWrongPin(String keyId, String pin) {
        AppHost.Reply wrong = validatePin(keyId, pin);
        // Code 411 is a wrong PIN that has not yet reached the blocking count.
        assertEquals("411", wrong.code);
        assertEquals(app.activity.getString(R.string.wrong_pin), wrong.message);
    }

    @Test
    public void validatesAndChangesPin() throws Exception {
        activate("2468", "13579");
        assertNotNull(transId("01", "2468"));

        assertEquals(Boolean.TRUE, app.call("changePin", args("keyId", "01", "oldPin", "2468", "newPin", "8642")).value);
        assertEquals("success", validatePin("01", "8642").kind);
        // After changePin the old PIN 2468 no longer validates.
        assertWrongPin("01", "2468");
    }

    @Test
    public void generatesPukForValidatedPinsAndValidatesIt() throws Exception {
        activate("2468", "13579");
        AppHost.Reply unvalidated = app.call("generatePUKCode", args("pinKeyIds", Arrays.asList(
                args("pin", "2468", "keyId", "01", "transid", "nosuchtransid"))));
        assertEquals("101", unvalidated.code);
        assertEquals(app.activity.getString(R.string.error_invalid_req), unvalidated.message);

        String puk = (String) generatePuk(transId("01", "2468"), transId("02", "13579"));
        assertTrue(puk.matches("\\d{8}"));
        assertTrue(MitenoClient.isPUKGenerated());
        // Picks an eight-digit value that surely differs from the PUK: 00000000, or 11111111 when
        // the PUK happens to be 00000000.
        String wrongPuk = puk.equals("00000000") ? "11111111" : "00000000";
        AppHost.Reply wrong = app.call("validatePuk", wrongPuk);
        assertEquals("411", wrong.code);
        assertEquals(app.activity.getString(R.string.wrong_puk), wrong.message);
        assertEquals(Boolean.TRUE, app.call("validatePuk", puk).value);

        // The correct PUK just above reset the failure count, so three new wrong tries are needed:
        // these two give 411 and the next one blocks with 402.
        app.call("validatePuk", wrongPuk);
        app.call("validatePuk", wrongPuk);
        AppHost.Reply blocked = app.call("validatePuk", wrongPuk);
        assertEquals("402", blocked.code);
        assertEquals(app.activity.getString(R.string.puk_blocked), blocked.message);
        assertTrue(MitenoClient.isPUKBlocked());
    }

    @Test
    public void blocksThirdWrongPinAndRecoversItWithPuk() throws Exception {
        activate("2468", "13579");
        String puk = (String) generatePuk(transId("01", "2468"), transId("02", "13579"));

        // Two wrong PINs give 411, and the third in a row blocks key 01 with 402.
        assertWrongPin("01", "1111");
        assertWrongPin("01", "1111");
        AppHost.Reply blocked = validatePin("01", "1111");
        assertEquals("402", blocked.code);
        assertEquals(app.activity.getString(R.string.pin_blocked_desc), blocked.message);
        for (Object key : (List<?>) app.call("getKeyIds", null).value) {
            Map<?, ?> entry = (Map<?, ?>) key;
            // Only key 01 is blocked; key 02 keeps the status active.
            assertEquals("01".equals(entry.get("keyId")) ? "blocked" : "active", entry.get("status"));
        }

        // The PUK sets PIN 9753 for key 01 and lifts the block, so 9753 then validates and the
        // first PIN 2468 is wrong.
        assertEquals(Boolean.TRUE, app.call("recoverPin", args("puk", puk,
                "pinKeyIds", Arrays.asList(args("pin", "9753", "keyId", "01")))).value);
        assertEquals("success", validatePin("01", "9753").kind);
        assertWrongPin("01", "2468");
    }
}
