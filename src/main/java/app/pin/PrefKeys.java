package app.pin;

/**
 * Names of per-key values in the "alaudacore" preferences: the prefix followed by the id.
 */
public class PrefKeys {
    /**
     * This is plain concatenation with no separator: build("iv", "k1") gives "ivk1".
     */
    public static String build(String prefix, String id) {
        return prefix + id;
    }
}
