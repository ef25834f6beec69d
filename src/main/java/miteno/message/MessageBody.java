/*
 * Carries the text of a message answer. It stays null until setMessage is called and is written to
 * a Parcel as the only string.
 */
package miteno.message;

import android.os.Parcel;

/**
 * Body of a "message" answer: the message text.
 */
public class MessageBody extends ParcelableBase {

    private String message;

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(message);
    }
}
