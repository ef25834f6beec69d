/*
 * Immutable pair of strings that can be written to a Parcel, first, then second.
 */
package miteno.message;

import android.os.Parcel;

public class ParcelableStringPair extends ParcelableBase {
    private final String first;
    private final String second;

    public ParcelableStringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public String getSecond() {
        return second;
    }

    public String getFirst() {
        return first;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // A reader must read first before second; either string may be null, since writeString
        // accepts null.
        parcel.writeString(first);
        parcel.writeString(second);
    }
}
