/*
 * Result of a resend-verification call that holds only the status given to MitenoResult. It adds
 * no fields of its own, so parcelling is left wholly to the base class.
 */
package fi.cyravan.alaudacore.api;

import android.os.Parcel;
import android.os.Parcelable;

public class ResendVerificationResult extends MitenoResult {

    protected ResendVerificationResult(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public ResendVerificationResult createFromParcel(Parcel in) {
            return new ResendVerificationResult(in);
        }

        @Override
        public ResendVerificationResult[] newArray(int size) {
            return new ResendVerificationResult[size];
        }
    };

    public ResendVerificationResult(String status) {
        super(status);
    }

}
