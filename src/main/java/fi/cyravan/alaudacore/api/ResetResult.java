/*
 * Result of a reset call that holds only the status passed to MitenoResult. It adds no fields, so
 * parcelling is the base class's alone.
 */
package fi.cyravan.alaudacore.api;

import android.os.Parcel;
import android.os.Parcelable;

public class ResetResult extends MitenoResult {

    protected ResetResult(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public ResetResult createFromParcel(Parcel in) {
            return new ResetResult(in);
        }

        @Override
        public ResetResult[] newArray(int size) {
            return new ResetResult[size];
        }
    };

    public ResetResult(String status) {
        super(status);
    }

}
