/*
 * Base message carrying a payload, IV, MAC, type, an optional parcelable body and one target,
 * either a transaction id or a uuid. The public constructors split a MessageTarget into exactly
 * one of those two. The protected Parcel constructor reads back, in the same order, what
 * writeToParcel wrote. toJson renders only the wire fields and leaves out the body and the
 * encrypted flag.
 */
package miteno.message;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class MitenoMessage implements Parcelable {
    protected final String content;
    protected final String iv;
    protected final String transId;
    protected final String mac;
    protected final boolean encrypted;
    protected final String type;
    /**
     * The only non-final field, so a body can be attached after construction through setBody; it
     * is written and read as a nested parcelable.
     */
    protected ParcelableBase body;
    protected final String uuid;


    /**
     * Reads the fields in exactly the order writeToParcel writes them; any nonzero byte means
     * encrypted, and the body class is resolved with this class's class loader.
     */
    protected MitenoMessage(Parcel parcel) {
        content = parcel.readString();
        iv = parcel.readString();
        transId = parcel.readString();
        mac = parcel.readString();
        encrypted = parcel.readByte() != 0;
        type = parcel.readString();
        body = parcel.readParcelable(MitenoMessage.class.getClassLoader());
        uuid = parcel.readString();
    }

    public MitenoMessage(String content, String iv, MessageTarget messageTarget, String mac, String type) {
        this.content = content;
        this.iv = iv;
        // Exactly one target field is set and the other left null, which toJson relies on when it
        // picks a key; messageTarget must not be null.
        if (messageTarget.isTransId()) {
            this.transId = messageTarget.getValue();
            this.uuid = null;
        } else {
            this.uuid = messageTarget.getValue();
            this.transId = null;
        }
        this.mac = mac;
        // This constructor always gives an unencrypted message.
        this.encrypted = false;
        this.type = type;
    }

    public MitenoMessage(String content, String iv, MessageTarget messageTarget, String mac, boolean encrypted, String type) {
        this.content = content;
        this.iv = iv;
        if (messageTarget.isTransId()) {
            this.transId = messageTarget.getValue();
            this.uuid = null;
        } else {
            this.uuid = messageTarget.getValue();
            this.transId = null;
        }
        this.mac = mac;
        this.encrypted = encrypted;
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setBody(ParcelableBase body) {
        this.body = body;
    }

    public ParcelableBase getBody() {
        return body;
    }

    public String getTransId() {
        return transId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getType() {
        return type;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("payload", content);
        json.put("iv", iv);
        // transid wins when present, and when neither is set no target key is written; a uuid
        // target of "u1" puts "uuid":"u1" in the JSON and no "transid".
        if (transId != null) {
            json.put("transid", transId);
        } else if (uuid != null) {
            json.put("uuid", uuid);
        }
        json.put("mac", mac);
        json.put("type", type);

        return json.toString();
    }

    @Override
    public String toString() {
        return "MitenoMessage{" +
                "content='" + content + '\'' +
                ", transId='" + transId + '\'' +
                ", mac='" + mac + '\'' +
                ", iv='" + iv + '\'' +
                ", type='" + type + '\'' +
                ", uuid='" + uuid + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(content);
        parcel.writeString(iv);
        parcel.writeString(transId);
        parcel.writeString(mac);
        parcel.writeByte((byte) (encrypted ? 1 : 0));
        parcel.writeString(type);
        // The caller's flags are passed on to the body, and uuid is written after it, so the body
        // must write and read its own data symmetrically or uuid is read from the wrong spot.
        parcel.writeParcelable(body, i);
        parcel.writeString(uuid);
    }
}
