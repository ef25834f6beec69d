/*
 * Runs the account jobs end to end against the MSSP server that JobsTestBase starts. After a full
 * activation it compares user details with the server's account record and certificate, sends a
 * push token, changes the number and preferred method, and presigns with a key. It also resets the
 * account and reads key metadata and block states. The account record is fetched through the admin
 * path, using the uuid the SDK keeps in its alaudacore shared preferences.
 */
package mn.tridumkey.sign_app_gov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import fi.cyravan.alaudacore.api.ActivationCode;
import fi.cyravan.alaudacore.api.AuthnMethod;
import fi.cyravan.alaudacore.api.EnrollSrp6Result;
import fi.cyravan.alaudacore.api.KeyMetaData;
import fi.cyravan.alaudacore.api.MitenoClient;
import fi.cyravan.alaudacore.api.MitenoException;
import fi.cyravan.alaudacore.api.PIN;
import fi.cyravan.alaudacore.api.PdfPresignResult;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

import start.AppHost;

/** The account jobs of the channel and the SDK's account and state calls, against the MSSP stand-in. */
public class AccountJobsTest extends JobsTestBase {

    @Test
    public void sendsUserDetailsAndPushToken() throws Exception {
        activate("2468", "13579");
        JSONObject first = account().getJSONArray("keys").getJSONObject(0);
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.decode(first.getString("certificate"), Base64.NO_WRAP)));

        // validUntil comes back as ISO-8601 text, so it is parsed with Instant.parse and compared
        // to the certificate's notAfter at second precision.
        Map<?, ?> user = (Map<?, ?>) app.call("getUserDetails", null).value;
        assertEquals(MSISDN, user.get("msisdn"));
        assertEquals(first.getString("subject"), user.get("name"));
        assertEquals(cert.getNotAfter().toInstant().getEpochSecond(),
                Instant.parse((String) user.get("validUntil")).getEpochSecond());

        assertEquals(Boolean.TRUE, app.call("sendApnsToken", args("token", "t2")).value);
        // The token sent by sendApnsToken is found on the server under the fcmtoken field.
        assertEquals("t2", account().getString("fcmtoken"));
    }

    @Test
    public void changesNumberAndPreferredMethod() throws Exception {
        activate("2468", "13579");
        await(cb -> MitenoClient.changeMsisdn("+97699000002", cb));
        // changeMsisdn makes the server send an SMS, and the last six characters of that SMS are
        // what confirmMsisdn needs.
        String otp = lastOtp();
        await(cb -> MitenoClient.confirmMsisdn(otp, cb));
        await(cb -> MitenoClient.changePreferredAuthnMethod(AuthnMethod.APP, cb));

        Map<?, ?> user = (Map<?, ?>) app.call("getUserDetails", null).value;
        assertEquals("+97699000002", user.get("msisdn"));
        assertEquals("app", user.get("preferredSigningMethod"));
    }

    @Test
    public void presignsWithAKeyAndResets() throws Exception {
        activate("2468", "13579");
        JSONObject signing = account().getJSONArray("keys").getJSONObject(1);

        PdfPresignResult presign = await(cb -> MitenoClient.pdfPresign("02", cb));
        assertEquals(signing.getString("certificate"), presign.getCert());
        assertEquals("urn:standin:mssp:profile:signing", presign.getSignatureProfile());
        // Key index 09 was never activated, so the presign ends in a MitenoException rather than a
        // result.
        assertTrue(outcome(cb -> MitenoClient.pdfPresign("09", cb)) instanceof MitenoException);

        String uuid = account().getString("uuid");
        // reset takes no callback, so the test idles until the admin GET for the old uuid fails
        // with a message starting with 404, meaning the account is gone from the server.
        MitenoClient.reset("token");
        AppHost.idleUntil(() -> {
            try {
                mssp.call("GET", "/admin/account?uuid=" + uuid, null);
                return false;
            } catch (IllegalStateException e) {
                return e.getMessage().startsWith("404");
            }
        });
    }

    @Test
    public void readsKeyMetaDataAndStates() throws Exception {
        // QR and SMS code go through the channel, then enrollPIN is called directly with a PIN for
        // key 01 and a biometric PIN for key 02 marked as biometric-protected.
        String code = activationCode(10);
        app.call("verifyQR", code);
        verifyActiveCode(code, lastOtp());
        PIN biometric = PIN.newBiometricPIN("02");
        biometric.setBiometricProtected(true);
        assertTrue(outcome(cb -> MitenoClient.enrollPIN(new ActivationCode(code), List.of(PIN.newPIN("2468", "01"), biometric),
                cb)) instanceof EnrollSrp6Result);

        assertEquals(2, MitenoClient.getAllKeyMetaData().size());
        List<KeyMetaData> nonBiometric = MitenoClient.getAllNonBiometricKeyMetaData();
        assertEquals(1, nonBiometric.size());
        assertEquals(KeyMetaData.KeyPurpose.AUTHENTICATION, nonBiometric.get(0).getKeyPurpose());
        KeyMetaData signing = MitenoClient.getKeyMetaData("02");
        assertEquals(KeyMetaData.KeyPurpose.SIGNING, signing.getKeyPurpose());
        assertTrue(signing.isBiometric() && signing.isBiometricProtected() && !signing.isBlocked());
        // No PIN is blocked yet and this activation made no PUK, so every one of these is false.
        assertFalse(MitenoClient.isAnyPINBlocked() || MitenoClient.isPUKGenerated() || MitenoClient.isPUKBlocked()
                || MitenoClient.isPUKBiometricProtected());

        // Three validatePin calls with a wrong PIN for key 01 leave that key blocked, and
        // isAnyPINBlocked follows.
        for (int i = 0; i < 3; i++) {
            app.call("validatePin", args("currentKeyID", "01", "pinCode", "1357"));
        }
        assertTrue(MitenoClient.isAnyPINBlocked());
        assertTrue(MitenoClient.getKeyMetaData("01").isBlocked());
    }

    private JSONObject account() throws Exception {
        return admin("GET", "/admin/account?uuid="
                + app.activity.getSharedPreferences("alaudacore", 0).getString("uuid", null), null);
    }
}
