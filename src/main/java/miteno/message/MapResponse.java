/*
 * Response made of a status and a string map; success is a case-insensitive match of the status
 * against "success".
 */
package miteno.message;

import android.os.Parcel;

import java.util.Map;

public class MapResponse extends ParcelableBase {

    private String status;
    private Map<String, String> map;

    public Map<String, String> getMap() {
        return map;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setMap(Map<String, String> map) {
        this.map = map;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isSuccess() {
        return "success".equalsIgnoreCase(status);
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(status);
        // Written as the entry count, then a key string and a value string per entry, in the map's
        // iteration order; the map must be set before parcelling.
        parcel.writeInt(map.size());
        for (Map.Entry<String, String> entry : map.entrySet()) {
            parcel.writeString(entry.getKey());
            parcel.writeString(entry.getValue());

        }
    }
}
