/*
 * Result of a send-fault call that holds only the status passed to MitenoResult. It has no fields
 * of its own, so parcelling is left to the base class.
 */
package fi.cyravan.alaudacore.api;

import android.os.Parcel;
import android.os.Parcelable;

public class SendFaultResult extends MitenoResult {

    protected SendFaultResult(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public SendFaultResult createFromParcel(Parcel in) {
            return new SendFaultResult(in);
        }

        @Override
        public SendFaultResult[] newArray(int size) {
            return new SendFaultResult[size];
        }
    };


    public SendFaultResult(String status) {
        super(status);
    }

}
