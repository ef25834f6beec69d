/*
 * Carries the server's srp6init challenge as a string. It stays null until setServerB is called
 * and is written to a Parcel as the only string.
 */
package miteno.message;

import android.os.Parcel;

/**
 * Body of an "srp6init" answer: the server's challenge "serverb".
 */
public class ServerBBody extends ParcelableBase {

    private String serverB;

    public void setServerB(String serverB) {
        this.serverB = serverB;
    }

    public String getServerB() {
        return serverB;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(serverB);
    }
}
