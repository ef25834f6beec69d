/*
 * Holds the status of a changepin answer, set once, and writes it to a Parcel as its only string.
 */
package miteno.message;

import android.os.Parcel;

/**
 * Body of a "changepin" answer: its status.
 */
public class ChangePinResult extends ParcelableBase {

    private final String status;

    public ChangePinResult(String status) {
        this.status = status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(status);
    }
}
