/*
 * Makes numeric PINs, one uniform digit from 0 to 9 per char, drawn from SecureRandom.
 */
package app.pin;

import java.security.SecureRandom;

public class PinGenerator {
    /**
     * A PIN of `length` random decimal digits.
     */
    public static char[] generate(int length) {
        SecureRandom random = new SecureRandom();
        // A length of zero gives an empty PIN, and a negative length throws
        // NegativeArraySizeException.
        char[] pin = new char[length];
        for (int i = 0; i < length; i++) {
            pin[i] = (char) ('0' + random.nextInt(10));
        }
        return pin;
    }
}
