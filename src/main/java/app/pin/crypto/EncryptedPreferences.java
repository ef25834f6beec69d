/*
 * Keeps one Base64 IV per key id in the private "alaudacore" preferences, read and written by key
 * id.
 */
package app.pin.crypto;

import android.content.Context;
import android.content.SharedPreferences;

import app.pin.PrefKeys;

/**
 * The IV that goes with a key's fingerprint (PinRepository.getFingerprint), Base64.
 */
public class EncryptedPreferences {
    private final SharedPreferences prefs;

    public EncryptedPreferences(Context context) {
        this.prefs = context.getSharedPreferences("alaudacore", Context.MODE_PRIVATE);
    }

    public String getIv(String keyId) {
        // The name is "iv" followed by the id, so "k1" is stored as "ivk1". The result is null
        // when it was never set.
        return prefs.getString(PrefKeys.build("iv", keyId), null);
    }

    public void setIv(String keyId, String ivb64) {
        // apply() writes to disk in the background, but a getIv right after still sees the new
        // value.
        prefs.edit().putString(PrefKeys.build("iv", keyId), ivb64).apply();
    }
}
