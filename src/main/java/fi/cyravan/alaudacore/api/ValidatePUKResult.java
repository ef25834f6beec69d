/*
 * Holds a PUK-check outcome: a status handed to the base class, a transaction id, the PUK
 * characters, an m2 string and a map of server parts. All of these go through a Parcel in one
 * fixed order, which the Parcel constructor and writeToParcel must keep in step.
 */
package fi.cyravan.alaudacore.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * The result returned when a PUK has been verified.
 */
public class ValidatePUKResult extends MitenoResult {

    private final String transId;
    private final String m2;
    private final HashMap<String, String> serverParts;
    private final char[] pukChars;

    /**
     * serverParts is copied into a new HashMap, so later changes to the caller's map don't show
     * here, and a null map throws NullPointerException. pukChars keeps the caller's array
     * reference, not a copy.
     */
    public ValidatePUKResult(String status, String transId, char[] pukChars, String m2, Map<String, String> serverParts) {
        super(status);
        this.transId = transId;
        this.pukChars = pukChars;
        this.m2 = m2;
        this.serverParts = new HashMap<>(serverParts);
    }

    protected ValidatePUKResult(Parcel in) {
        super(in);
        this.transId = in.readString();
        // The array is sized from the count written just before the chars, so readCharArray fills
        // exactly as many as were written.
        this.pukChars = new char[in.readInt()];
        in.readCharArray(this.pukChars);
        this.m2 = in.readString();

        // creating the hashmap
        int size = in.readInt();
        this.serverParts = new HashMap<>();
        // Reads size key/value string pairs; if a key repeats, the later value wins.
        for (int i = 0; i < size; i++) {
            String key = in.readString();
            String value = in.readString();
            this.serverParts.put(key, value);
        }
    }

    public String getM2() {
        return m2;
    }

    /**
     * @deprecated Use {@link #getPukChars()} instead
     */
    @Deprecated
    public String getPuk() {
        // Builds a new String from the array on each call, so it shows whatever the array holds at
        // that moment.
        return new String(this.pukChars);
    }

    public char[] getPukChars() {
        // Returns the stored array itself, so writing into it changes this result, and any array
        // passed to the constructor too.
        return pukChars;
    }

    public HashMap<String, String> getServerParts() {
        return serverParts;
    }

    public String getTransId() {
        return transId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(transId);
        // The length has to come before the chars because the Parcel constructor reads it first to
        // size the array.
        dest.writeInt(pukChars.length);
        dest.writeCharArray(pukChars);
        dest.writeString(m2);

        // writing the hashmap
        dest.writeInt(serverParts.size());
        // HashMap iteration order is unspecified, so the pairs may be written in any order;
        // reading them back still rebuilds the same mapping.
        for (Map.Entry<String, String> entry : serverParts.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Object createFromParcel(Parcel in) {
            return new ValidatePUKResult(in);
        }

        @Override
        public Object[] newArray(int size) {
            return new ValidatePUKResult[size];
        }
    };
}
