/*
 * Implements RemoteVerifier with fixed answers: computeMac returns null and verifyResponse returns
 * true, whatever the arguments.
 */
package app.pin.crypto;

public class StubRemoteVerifier implements RemoteVerifier {
    @Override
    public String computeMac(String payload, String iv, String target, String type) {
        return null;
    }

    @Override
    public boolean verifyResponse(String payload, String iv, String transId, String type, String mac) {
        return true;
    }
}
