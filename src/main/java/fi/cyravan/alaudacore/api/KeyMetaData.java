/*
 * Holds read-only facts about a stored key: its id, its purpose, and flags for biometric use,
 * blocked state and biometric protection. The purpose text is converted once in the constructor
 * through KeyPurpose.fromString. The constructor is protected, so instances are made within the
 * package or by subclasses.
 */
package fi.cyravan.alaudacore.api;

public class KeyMetaData {

    private final String        keyId;
    private final KeyPurpose    purpose;
    private final boolean       biometric;
    private final boolean       blocked;
    private final boolean       biometricProtected;

    protected KeyMetaData(String keyId, String purpose, boolean biometric, boolean blocked, boolean biometricProtected) {
        this.keyId          = keyId;
        this.purpose        = KeyPurpose.fromString(purpose);
        this.biometric      = biometric;
        this.blocked        = blocked;
        this.biometricProtected = biometricProtected;
    }

    public String getKeyId() {
        return keyId;
    }

    public KeyPurpose getKeyPurpose() {
        return purpose;
    }

    public boolean isBiometric() {
        return biometric;
    }

    public boolean isBiometricProtected() {
        return biometricProtected;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public enum KeyPurpose {

        AUTHENTICATION  ("authentication"   ),
        GENERAL         (null               ),
        SIGNING         ("signing"          );

        private final String label;

        KeyPurpose(String label) { this.label = label; }

        /**
         * Null or unmatched text gives GENERAL, and matching is case-sensitive, so "Signing"
         * becomes GENERAL. The null check must come first because equals is called on text.
         * GENERAL's null label can never match, since equals(null) is false.
         */
        static KeyPurpose fromString(String text) {
            if(text == null) return GENERAL;

            for(KeyPurpose purpose : KeyPurpose.values()) {
                if (text.equals(purpose.label)) {
                    return purpose;
                }
            }
            return GENERAL;
        }
    }
}
