/*
 * Parcelable body that wraps a list of strings.
 */
package miteno.message;

import android.os.Parcel;

import java.util.List;

public class StringListBody extends ParcelableBase {
    private final List<String> items;

    public StringListBody(List<String> items) {
        this.items = items;
    }

    public List<String> getItems() {
        return items;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The count comes first so a reader can read exactly that many strings; items must not be
        // null.
        parcel.writeInt(items.size());
        for (String item : items) {
            parcel.writeString(item);
        }
    }
}
