package support;

import android.content.Context;

import app.pin.PinRepository;

/**
 * Looks up the display names of keys, as stored at activation.
 */
public class KeyNameResolver {

    private final Context context;

    public KeyNameResolver(Context context) {
        this.context = context;
    }

    /**
     * The name that PinRepository.storeKeyIds stored for the key id.
     */
    public String getKeyName(String keyId) {
        // A new PinRepository is made for each lookup, which is why the context is kept.
        return new PinRepository(context).getKeyName(keyId);
    }
}
