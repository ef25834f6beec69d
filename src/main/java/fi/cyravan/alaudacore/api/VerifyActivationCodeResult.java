/*
 * Reports an activation-code check, with a status handed to the base class and a retry token
 * carried alongside, and both pass through a Parcel.
 */
package fi.cyravan.alaudacore.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Provides information on whether the activation-code was correct
 */
public class VerifyActivationCodeResult extends MitenoResult {

    private final String retryToken;

    public VerifyActivationCodeResult(String status, String retryToken) {
        super(status);
        this.retryToken = retryToken;
    }

    /**
     * Must read in the order writeToParcel writes: the base fields first, then retryToken.
     */
    protected VerifyActivationCodeResult(Parcel in) {
        super(in);
        retryToken = in.readString();
    }

    public String getRetryToken() {
        return retryToken;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // retryToken may be null; writeString accepts null, and readString gives it back as null.
        dest.writeString(retryToken);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Object createFromParcel(Parcel in) {
            return new VerifyActivationCodeResult(in);
        }

        @Override
        public Object[] newArray(int size) {
            return new VerifyActivationCodeResult[size];
        }
    };
}
