package start;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import mn.tridumkey.sign_app_gov.MainActivity;

import org.robolectric.Robolectric;

import standin.AndroidKeyStoreProvider;

/**
 * Plays the Flutter engine's part for MainActivity inside a Robolectric sandbox: starts the
 * activity and hands it the method calls that Dart would send on "mn.tridum.signapp/sign",
 * waiting for each reply. Used by the start program and by the tests.
 */
public class AppHost {

    public static final String CHANNEL = "mn.tridum.signapp/sign";

    /**
     * A call that gets no answer throws after 60 seconds instead of hanging the test or console.
     */
    private static final long REPLY_TIMEOUT_MS = 60_000L;

    public final MainActivity activity;

    private AppHost(MainActivity activity) {
        this.activity = activity;
    }

    /** Registers the AndroidKeyStore stand-in, then creates, starts and resumes MainActivity. */
    public static AppHost launch() {
        AndroidKeyStoreProvider.install();
        return new AppHost(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /** Sends one call and idles the main looper until its Result has been answered. */
    public Reply call(String method, Object arguments) {
        Reply reply = new Reply();
        BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        // The reply object is the Result, so its fields are filled when the handler answers.
        messenger.send(CHANNEL, new MethodCall(method, arguments), reply);
        idleUntil(() -> reply.kind != null);
        return reply;
    }

    /**
     * Idles the main looper until done: the app's tasks run on a pool and hand their answers to
     * the main thread.
     */
    public static void idleUntil(BooleanSupplier done) {
        // The deadline is wall-clock time. It counts idling and sleeping alike.
        long deadline = System.currentTimeMillis() + REPLY_TIMEOUT_MS;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("no answer in time");
            }
            // This runs what the pool has posted to the main thread. The sleep gives the pool time
            // to post more.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as an IllegalStateException.
                throw new IllegalStateException(e);
            }
        }
    }

    /** The answer of one call: success with a value, error with code, message and details, or notImplemented. */
    public static class Reply implements MethodChannel.Result {

        public volatile String kind;
        public Object value;
        public String code;
        public String message;
        public Object details;

        @Override
        public void success(Object result) {
            value = result;
            // Kind is set last in each answer method. Because it is volatile and idleUntil polls
            // it, the other fields are visible once it is non-null.
            kind = "success";
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            code = errorCode;
            message = errorMessage;
            details = errorDetails;
            kind = "error";
        }

        @Override
        public void notImplemented() {
            kind = "notImplemented";
        }

        @Override
        public String toString() {
            // Kind is null until an answer arrives, and switching on null throws
            // NullPointerException. Print only after call has returned.
            switch (kind) {
                case "success":
                    return "success " + value;
                case "error":
                    return "error " + code + " " + message + " " + details;
                default:
                    return kind;
            }
        }
    }
}
