/*
 * Result of a PIN recovery call that carries only the status handed to MitenoResult. It adds no
 * fields, so its parcel form is the base class's alone, rebuilt through CREATOR.
 */
package fi.cyravan.alaudacore.api;

import android.os.Parcel;
import android.os.Parcelable;

public class RecoverPINResult extends MitenoResult {

    protected RecoverPINResult(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public RecoverPINResult createFromParcel(Parcel in) {
            return new RecoverPINResult(in);
        }

        @Override
        public RecoverPINResult[] newArray(int size) {
            return new RecoverPINResult[size];
        }
    };

    public RecoverPINResult(String status) {
        super(status);
    }

}
