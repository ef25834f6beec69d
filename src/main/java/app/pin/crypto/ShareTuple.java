/*
 * Holds two byte arrays by reference and returns each as a Base64 string without line breaks, in
 * the order passed to the constructor.
 */
package app.pin.crypto;

import android.util.Base64;

public class ShareTuple {
    private final byte[] first;
    private final byte[] second;

    public ShareTuple(byte[] first, byte[] second) {
        this.first = first;
        this.second = second;
    }

    public String getSecond() {
        return Base64.encodeToString(second, Base64.NO_WRAP);
    }

    public String getFirst() {
        return Base64.encodeToString(first, Base64.NO_WRAP);
    }
}
