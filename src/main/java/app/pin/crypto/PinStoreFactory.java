/*
 * Returns a fresh JsonSource as the SecretKeyStore on each call.
 */
package app.pin.crypto;

public class PinStoreFactory {
    public static SecretKeyStore create() {
        return new JsonSource();
    }
}
