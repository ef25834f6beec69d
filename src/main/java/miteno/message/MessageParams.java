/*
 * Pairs an action name with a string parameter map and writes both to a Parcel.
 */
package miteno.message;

import android.os.Parcel;

import java.util.Map;

public class MessageParams extends ParcelableBase {
    private final String action;
    private final Map<String, String> params;

    public MessageParams(String action, Map<String, String> params) {
        this.action = action;
        this.params = params;
    }

    public String getAction() {
        return action;
    }

    public Map<String, String> getParams() {
        return params;
    }



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(action);
        // Layout is action, count, then key and value strings; each value is fetched by its key,
        // so the order follows keySet iteration.
        parcel.writeInt(params.size());
        for (String key : params.keySet()) {
            parcel.writeString(key);
            parcel.writeString(params.get(key));
        }
    }
}
