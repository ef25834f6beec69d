/*
 * Result of sending a Firebase token that holds only the status given to MitenoResult. It adds no
 * fields, so its parcel form is exactly the base class's.
 */
package fi.cyravan.alaudacore.api;

import android.os.Parcel;
import android.os.Parcelable;

public class SendFirebaseTokenResult extends MitenoResult {

    protected SendFirebaseTokenResult(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public SendFirebaseTokenResult createFromParcel(Parcel in) {
            return new SendFirebaseTokenResult(in);
        }

        @Override
        public SendFirebaseTokenResult[] newArray(int size) {
            return new SendFirebaseTokenResult[size];
        }
    };


    public SendFirebaseTokenResult(String status) {
        super(status);
    }

}
