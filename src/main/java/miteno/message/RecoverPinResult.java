/*
 * Holds the status of a recoverpin answer, set once, and writes it to a Parcel as its only string.
 */
package miteno.message;

import android.os.Parcel;

/**
 * Body of a "recoverpin" answer: its status.
 */
public class RecoverPinResult extends ParcelableBase {

    private final String status;

    public RecoverPinResult(String status) {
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
