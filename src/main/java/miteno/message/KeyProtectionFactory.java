/*
 * Supplies the KeyProtection that a key is imported under.
 */
package miteno.message;

import android.security.keystore.KeyProtection;

public interface KeyProtectionFactory {
    KeyProtection createProtection();
}
