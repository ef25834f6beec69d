/*
 * Base for parcelable operation results that carry one status string. The Parcel constructor reads
 * back the single string that writeToParcel writes, so subclasses must keep that order.
 */
package fi.cyravan.alaudacore.api;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class MitenoResult implements Parcelable {
    private final String status;

    protected MitenoResult(Parcel in) {
        status = in.readString();
    }

    public MitenoResult(String status){
        this.status=status;
    }

    public boolean isSuccess() {
        // Only the exact string "success" counts, and a null status gives false.
        return "success".equals(status);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(status);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getStatus() {
        return status;
    }

}
