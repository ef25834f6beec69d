package app.pin.crypto;

public class StubRemoteVerifier implements RemoteVerifier {
    @Override
    public String requestToken(String ownerPartb64, String clientPartb64, String sessionPartb64, String remotePartb64) {
        return null;
    }

    @Override
    public boolean verifyResponse(String nonceb64, String ownerPartb64, String clientPartb64, String sessionPartb64, String remotePartb64) {
        return true;
    }
}
