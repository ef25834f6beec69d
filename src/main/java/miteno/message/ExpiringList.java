/*
 * Named list of strings with a timeout, written to a Parcel as name, timeout, count, then each
 * item.
 */
package miteno.message;

import android.os.Parcel;

import java.util.List;

public class ExpiringList extends ParcelableBase {
    private final List<String> items;
    private final String name;
    private final long timeoutMillis;

    public ExpiringList(List<String> items, String name, long timeoutSeconds) {
        this.items = items;
        this.name = name;
        // Converted once at construction, so 30 seconds is stored and returned as 30000
        // milliseconds.
        this.timeoutMillis = timeoutSeconds * 1000L;
    }

    public List<String> getItems() {
        return items;
    }

    public String getName() {
        return name;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(name);
        parcel.writeLong(timeoutMillis);
        // Writing the size first lets a reader call readString exactly that many times; items must
        // not be null here.
        parcel.writeInt(items.size());
        for (String item : items) {
            parcel.writeString(item);
        }
    }
}
