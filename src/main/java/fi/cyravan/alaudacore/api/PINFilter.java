/*
 * Rejects weak PINs: those on a fixed list of common PINs, those made of one repeated digit, and
 * those where each digit is one more than the previous.
 */
package fi.cyravan.alaudacore.api;

import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.IntStream;

public class PINFilter {

    private static final Set<String> commonPins;

    static {
        commonPins = new HashSet<>(Arrays.asList("1212","6969","1122","1313","4321","1010","2580"));
    }

    public static boolean isPinOk(String pin) {
        // Character.getNumericValue turns each character into a number. A non-digit gives -1 or a
        // letter's value, so it is not rejected as a digit.
        int[] pindigits = new int[pin.length()];
        for (int i=0;i<pin.length();i++) {
            pindigits[i] = Character.getNumericValue(pin.charAt(i));
        }
        boolean common  = commonPins.contains(pin);
        if (common) {
            Log.d("PINFilter", "Common PIN.");
            return false;
        }
        int first       = pindigits[0];
        boolean same    = Arrays.stream(pindigits).allMatch(d -> d == first);
        // "1234" counts as a sequence, but "9012" does not, because 9+1 is 10, not 0. A descending
        // PIN such as "4321" is only caught by the common list.
        boolean seq     = IntStream.range(1, pindigits.length).allMatch(i -> pindigits[i - 1] + 1 == pindigits[i]);
        if (same || seq) {
            Log.d("PINFilter", same ? "Only 1 digit." : "Ascending sequence.");
            return false;
        }
        return true;
    }

}
