package support;

import java.util.HashMap;
import java.util.Map;

/**
 * The server's SAM public keys shipped with the app.
 */
public class SamKeyProvider {

    /**
     * Keyref to Base64 X.509 public key. "EC-SAM01" is an EC secp384r1 key; the "EC-" prefix makes
     * the enrollment tokens go through ECDH with it.
     */
    public static Map<String, String> getSamKeys() {
        // A new map is made on each call, so a caller changing it affects no one else.
        Map<String, String> keys = new HashMap<>();
        // Keyed by keyref. Any other keyref gives null.
        keys.put("EC-SAM01", "MHYwEAYHKoZIzj0CAQYFK4EEACIDYgAE5atFIbVEoTiXD8HnKcb1zHSRJy8/yU9DesUAF77AoOb7SRiggQXn9xLB2As6wqlguuNsLSpx2JdB3gecVLJdcWpGa0hMHxMsF+g0p3bXDpXcn0UeUWSKokmtgwwkr72a");
        return keys;
    }
}
