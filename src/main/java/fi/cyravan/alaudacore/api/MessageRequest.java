/*
 * Wraps one message string so it can cross Android component boundaries as a Parcelable.
 * writeToParcel writes the string, and the Parcel constructor reads it back. CREATOR is the
 * factory Android uses to rebuild instances.
 */
package fi.cyravan.alaudacore.api;

import android.os.Parcel;
import android.os.Parcelable;

public class MessageRequest implements Parcelable {

    private final String message;

    /**
     * Reads exactly the one string that writeToParcel writes. A new field needs matching write and
     * read order in both methods.
     */
    protected MessageRequest(Parcel in) {
        message = in.readString();
    }

    public static final Creator<MessageRequest> CREATOR = new Creator<MessageRequest>() {
        @Override
        public MessageRequest createFromParcel(Parcel in) {
            return new MessageRequest(in);
        }

        @Override
        public MessageRequest[] newArray(int size) {
            return new MessageRequest[size];
        }
    };

    public MessageRequest(String message) {
        this.message = message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getMessage() {
        return this.message;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.message);
    }
}
