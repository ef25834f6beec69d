package miteno.message;

import android.os.Parcel;

/**
 * Body of an "srp6verify" answer: the server's "m2".
 */
public class M2Body extends ParcelableBase {

    private final String m2;

    public M2Body(String m2) {
        this.m2 = m2;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // m2 is the only value written, and it may be null.
        parcel.writeString(m2);
    }
}
