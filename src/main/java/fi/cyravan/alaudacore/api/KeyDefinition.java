/*
 * Parses a compact key-definition string into a mode, an authentication type, a key index, a key
 * type and an optional key size, and keeps the raw string for toString and equality. The
 * constructor reads fixed character positions: one character of mode, one of auth type, two index
 * characters handed to KeyIndexCodec.parseIndex, one of key type, then an optional decimal size.
 * fromString splits a comma-separated list into one definition per element. Each nested enum maps
 * a one-letter code and falls back to a default for unknown letters instead of failing.
 */
package fi.cyravan.alaudacore.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import util.KeyIndexCodec;

public class KeyDefinition {

    private Mode        mode;
    private AuthType    authType;
    private byte        keyIndex;
    private KeyType     keyType;
    private Integer     keySize;

    private String definition;

    /**
     * Any parse failure is rethrown as KeyDefinitionException, for example a null input, a string
     * shorter than five characters (substring throws) or a non-numeric size. Unknown letters do
     * not fail. For example, "SP", then two index characters, then "E256" gives mode SE, auth PIN,
     * key type ECC and key size 256.
     */
    public KeyDefinition(String definition) {
        try {
            this.mode = Mode    .fromString(definition.substring(0, 1));
            this.authType = AuthType.fromString(definition.substring(1, 2));
            this.keyIndex = KeyIndexCodec.parseIndex(definition.substring(2, 4))[0];
            this.keyType = KeyType  .fromString(definition.substring(4, 5));
            // A definition of exactly five characters leaves keySize null, and getKeysize then
            // returns null.
            if (definition.length() > 5) {
                this.keySize = Integer.parseInt(definition.substring(5));
            }

            this.definition = definition;

        } catch (Exception e) {
            throw new KeyDefinitionException(e);
        }
    }

    /**
     * Splits on every comma. An empty input yields one empty element, so it throws
     * KeyDefinitionException rather than returning an empty list, and so does an empty element
     * such as the middle one in "a,,b".
     */
    public static List<KeyDefinition> fromString(String definition) {
        List<KeyDefinition> ret = new ArrayList<>();
        for (String s : definition.split(",")) {
            ret.add(new KeyDefinition(s));
        }
        return ret;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        KeyDefinition that = (KeyDefinition) o;
        // The raw definition is compared too, so two strings whose different unknown letters map
        // to the same defaults are still unequal.
        return keyIndex == that.keyIndex && mode == that.mode && authType == that.authType
                && keyType == that.keyType && Objects.equals(keySize, that.keySize)
                && Objects.equals(definition, that.definition);
    }

    public AuthType getAuth() {
        return authType;
    }

    /**
     * Returns the stored byte re-encoded by KeyIndexCodec, not the two characters originally
     * parsed.
     */
    public String getKeyIndex() {
        return KeyIndexCodec.formatIndex(this.keyIndex);
    }

    public Integer getKeysize() {
        return keySize;
    }

    public KeyType getKeytype() {
        return keyType;
    }

    public Mode getMode() {
        return mode;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mode, authType, keyIndex, keyType, keySize, definition);
    }

    @Override
    public String toString() {
        return definition;
    }

    /**
     * Unchecked, so callers of the constructor and of fromString need not declare it.
     */
    public static class KeyDefinitionException extends RuntimeException {
        KeyDefinitionException(Throwable t) {
            super(t);
        }
    }

    public enum Mode {

        B17("B"),
        SE("S"),
        CLICKOK("C");

        String code;

        Mode(String code) {
            this.code = code;
        }

        /**
         * Matching is exact and case-sensitive. Any code that matches nothing, including null,
         * yields B17.
         */
        public static Mode fromString(String s) {
            for (Mode m : values()) {
                if (m.code.equals(s)) {
                    return m;
                }
            }
            return B17;
        }

        @Override
        public String toString() {
            return code;
        }
    }

    public enum AuthType {

        PIN("P"),
        FINGERPRINT("F");

        String code;

        AuthType(String code) {
            this.code = code;
        }

        /**
         * Any code other than "F", including null or lowercase, yields PIN.
         */
        public static AuthType fromString(String s) {
            for (AuthType m : values()) {
                if (m.code.equals(s)) {
                    return m;
                }
            }
            return PIN;
        }

        @Override
        public String toString() {
            return code;
        }
    }

    public enum KeyType {

        RSA("R"),
        ECC("E");

        String code;

        KeyType(String code) {
            this.code = code;
        }

        /**
         * Any code other than "E" yields RSA.
         */
        public static KeyType fromString(String s) {
            for (KeyType m : values()) {
                if (m.code.equals(s)) {
                    return m;
                }
            }
            return KeyType.RSA;
        }

        @Override
        public String toString() {
            return code;
        }
    }
}
