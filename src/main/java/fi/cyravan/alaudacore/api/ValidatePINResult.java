/*
 * Holds a PIN-check status, which is handed to the MitenoResult base, together with a transaction
 * id, and can pass through a Parcel.
 */
package fi.cyravan.alaudacore.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The result returned when a PIN has been verified.
 */
public class ValidatePINResult extends MitenoResult {

    private final String transId;

    public ValidatePINResult(String transId, String status) {
        super(status);
        this.transId = transId;
    }

    /**
     * Reads the base fields first and then transId, the same order writeToParcel writes them in;
     * changing one order without the other shifts every later read.
     */
    protected ValidatePINResult(Parcel in) {
        super(in);
        transId = in.readString();
    }

    public String getTransId() {
        return transId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(transId);
    }

    /**
     * Raw Creator: createFromParcel returns Object, so callers cast the result to
     * ValidatePINResult.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Object createFromParcel(Parcel in) {
            return new ValidatePINResult(in);
        }

        @Override
        public Object[] newArray(int size) {
            return new ValidatePINResult[size];
        }
    };
}
