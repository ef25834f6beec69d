/*
 * Drives activation through the channel methods as Dart would, against the MSSP server from
 * JobsTestBase. It covers verifyQR, the SMS code, a PIN for each key as requiredPinCode asks, the
 * account state afterwards, and reset. It also checks the error code and localized message for an
 * unparsable, an expired and an altered activation code, and how many wrong SMS codes are allowed
 * before blocking.
 */
package mn.tridumkey.sign_app_gov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;

import start.AppHost;

/** The activation jobs of the channel, against the MSSP stand-in. */
public class ActivationJobsTest extends JobsTestBase {

    @Test
    public void activatesEnrollsPinsAndResets() throws Exception {
        assertEquals(Boolean.FALSE, app.call("isActive", null).value);
        String code = activationCode(10);

        Map<?, ?> verified = (Map<?, ?>) app.call("verifyQR", code).value;
        assertNotNull(verified.get("retryToken"));
        // lastOtp reads whichever SMS came last, which after the resend is the one checked here.
        assertEquals(Boolean.TRUE, app.call("resendVerificationCode", args("qr", code)).value);
        assertEquals(Boolean.TRUE, verifyActiveCode(code, lastOtp()).value);

        // requiredPinCode names the next key still needing a PIN, 01 then 02. Once both have one
        // it answers login_success as the text "true".
        Map<?, ?> first = (Map<?, ?>) app.call("requiredPinCode", args("qr", code)).value;
        assertEquals("01", first.get("currentKeyID"));
        assertEquals("authentication", first.get("currentKeyname"));
        app.call("createPinCode", args("currentKeyID", "01", "pinCode", "2468"));
        Map<?, ?> second = (Map<?, ?>) app.call("requiredPinCode", args("qr", code)).value;
        assertEquals("02", second.get("currentKeyID"));
        app.call("createPinCode", args("currentKeyID", "02", "pinCode", "13579"));
        Map<?, ?> done = (Map<?, ?>) app.call("requiredPinCode", args("qr", code)).value;
        assertEquals("true", done.get("login_success"));

        assertEquals(Boolean.TRUE, app.call("isActive", null).value);
        assertEquals(MSISDN, app.call("getMsidn", null).value);
        List<?> keys = (List<?>) app.call("getKeyIds", null).value;
        assertEquals(2, keys.size());
        for (Object key : keys) {
            Map<?, ?> entry = (Map<?, ?>) key;
            assertEquals("active", entry.get("status"));
            assertEquals("01".equals(entry.get("keyId")) ? "authentication" : "signing", entry.get("keyName"));
        }

        assertEquals(Boolean.TRUE, app.call("resetAccount", null).value);
        assertEquals(Boolean.FALSE, app.call("isActive", null).value);
        // An unknown method answers notImplemented rather than an error.
        assertEquals("notImplemented", app.call("noSuchMethod", null).kind);
    }

    @Test
    public void refusesBadActivationCodes() throws Exception {
        AppHost.Reply invalid = app.call("verifyQR", "1000");
        assertEquals("1000", invalid.code);
        // The unparsable code fails with 1000, and no SMS has been sent.
        assertEquals(0, new JSONArray(mssp.call("GET", "/admin/sms", null)).length());

        // Minutes 0 yields a code that is already expired, answered with 208 and the
        // error_qr_expired text.
        AppHost.Reply expired = app.call("verifyQR", activationCode(0));
        assertEquals("208", expired.code);
        assertEquals(app.activity.getString(R.string.error_qr_expired), expired.message);

        String code = activationCode(10);
        String[] parts = code.split(":");
        // Prefixing the second token keeps six tokens but changes the QR token, and the call
        // answers 110.
        parts[1] = "wrong" + parts[1];
        AppHost.Reply wrong = app.call("verifyQR", String.join(":", parts));
        assertEquals("110", wrong.code);
        assertEquals(app.activity.getString(R.string.error_invalid_qr), wrong.message);
    }

    @Test
    public void countsWrongSmsCodes() throws Exception {
        String code = activationCode(10);
        app.call("verifyQR", code);
        String otp = lastOtp();
        // A wrong code is whichever of 000000 and 111111 differs from the real one.
        String wrongOtp = otp.equals("000000") ? "111111" : "000000";

        AppHost.Reply first = verifyActiveCode(code, wrongOtp);
        assertEquals("111", first.code);
        assertEquals(app.activity.getString(R.string.error_wrong_verification_code), first.message);
        assertEquals("111", verifyActiveCode(code, wrongOtp).code);
        AppHost.Reply third = verifyActiveCode(code, wrongOtp);
        // The third wrong code answers 112 as blocked, and after that even the right code does not
        // succeed.
        assertEquals("112", third.code);
        assertEquals(app.activity.getString(R.string.error_verification_code_blocked), third.message);
        assertTrue(!"success".equals(verifyActiveCode(code, otp).kind));
    }
}
