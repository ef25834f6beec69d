package miteno.message;

import android.os.Parcel;

/**
 * Body of a "ping" answer: the random string it carries.
 */
public class PingBody extends ParcelableBase {

    private String random;

    public void setRandom(String random) {
        this.random = random;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Only the random string is written, and it may be null.
        parcel.writeString(random);
    }
}
