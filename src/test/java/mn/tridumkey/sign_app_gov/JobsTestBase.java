package mn.tridumkey.sign_app_gov;

import static org.junit.Assert.assertEquals;

import fi.cyravan.alaudacore.api.MitenoCallback;
import fi.cyravan.alaudacore.api.MitenoException;
import fi.cyravan.alaudacore.api.NetworkException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.mssp.MsspServer;
import start.AppHost;

/**
 * The MSSP stand-in on a free port and MainActivity driven through the Flutter stand-in, as the
 * jobs' tests share them: activation with the keys "01" (authentication) and "02" (signing).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobsTestBase {

    static final String MSISDN = "+97699000001";

    protected MsspServer mssp;
    protected AppHost app;

    @Before
    public void startServerAndApp() {
        // Port 0 lets the system pick a free port.
        mssp = MsspServer.start(0);
        app = AppHost.launch();
    }

    @After
    public void stopServer() {
        // The server is stopped after each test so its port is freed.
        mssp.stop();
    }

    JSONObject admin(String method, String path, String json) throws Exception {
        return new JSONObject(mssp.call(method, path, json));
    }

    /** An activation code from the stand-in, for two PIN keys; minutes 0 gives one already expired. */
    String activationCode(int minutes) throws Exception {
        // The JSON is built by joining strings. MSISDN holds nothing that needs escaping.
        return admin("POST", "/admin/activation", "{\"msisdn\":\"" + MSISDN + "\",\"minutes\":" + minutes
                + ",\"keys\":[{\"keydef\":\"BP01R2048\",\"name\":\"authentication\"},"
                + "{\"keydef\":\"BP02R2048\",\"name\":\"signing\"}]}").getString("activationcode");
    }

    /** The six-digit code of the last SMS the stand-in sent. */
    String lastOtp() throws Exception {
        JSONArray sms = new JSONArray(mssp.call("GET", "/admin/sms", null));
        String text = sms.getJSONObject(sms.length() - 1).getString("text");
        // The code is taken as the last six characters of the text. An empty SMS list throws at
        // index -1.
        return text.substring(text.length() - 6);
    }

    static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        // Keys and values come in pairs, and keys must be Strings. An odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    AppHost.Reply verifyActiveCode(String code, String otp) {
        // fcmToken "t1" is sent with every SMS code check.
        return app.call("verifyActiveCode", args("qr", code, "activeCode", otp, "fcmToken", "t1"));
    }

    /** The whole activation through the channel: QR, SMS code, then a PIN for each key as asked. */
    String activate(String pin01, String pin02) throws Exception {
        String code = activationCode(10);
        assertEquals("success", app.call("verifyQR", code).kind);
        assertEquals(Boolean.TRUE, verifyActiveCode(code, lastOtp()).value);
        Map<String, String> pins = new HashMap<>();
        pins.put("01", pin01);
        pins.put("02", pin02);
        Map<?, ?> asked;
        // Loops while a key is asked for. A key missing from pins gets a null PIN.
        while ((asked = (Map<?, ?>) app.call("requiredPinCode", args("qr", code)).value).containsKey("currentKeyID")) {
            String keyId = (String) asked.get("currentKeyID");
            app.call("createPinCode", args("currentKeyID", keyId, "pinCode", pins.get(keyId)));
        }
        // The loop ends on a map without currentKeyID, which must report login_success "true".
        assertEquals("true", asked.get("login_success"));
        return code;
    }

    /** An SDK call that answers through a callback. */
    @SuppressWarnings("rawtypes")
    interface Call {
        void start(MitenoCallback callback) throws Exception;
    }

    /** Starts the call and waits for its callback: the result, or the MitenoException or NetworkException. */
    @SuppressWarnings("unchecked")
    static Object outcome(Call call) throws Exception {
        // The callback may run on a pool thread. The AtomicReference makes its answer visible to
        // the polling thread.
        AtomicReference<Object> answer = new AtomicReference<>();
        call.start(new MitenoCallback<Object>() {
            @Override
            public void onSuccess(Object result) {
                answer.set(result);
            }

            @Override
            public void onMitenoException(MitenoException error) {
                answer.set(error);
            }

            @Override
            public void onNetworkException(NetworkException error) {
                answer.set(error);
            }
        });
        // A success with a null result looks like no answer and times out after 60 seconds.
        AppHost.idleUntil(() -> answer.get() != null);
        return answer.get();
    }

    /** The call's result; an exception in its stead fails the test. */
    @SuppressWarnings("unchecked")
    static <T> T await(Call call) throws Exception {
        Object answer = outcome(call);
        if (answer instanceof Exception) {
            // A MitenoException or NetworkException fails the test, carried in the AssertionError.
            throw new AssertionError(answer);
        }
        // The cast is unchecked, so a wrong T only fails where the caller uses the value.
        return (T) answer;
    }
}
