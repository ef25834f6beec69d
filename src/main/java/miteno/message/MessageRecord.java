/*
 * Mutable record of message fields, a transaction id and a timeout, filled through setters and
 * written to a Parcel. Only the token, transaction id and timeout have getters.
 */
package miteno.message;

import android.os.Parcel;

public class MessageRecord extends ParcelableBase {

    private String content;
    private String mac;
    private String token;
    private String iv;
    private String type;
    private String transId;
    /**
     * Held in milliseconds and set only through setTimeoutSeconds, so it stays 0 until that is
     * called.
     */
    private long timeoutMillis;

    public String getToken() {
        return token;
    }


    /**
     * Takes seconds and stores milliseconds: 60 is stored as 60000, and getTimeoutMillis returns
     * 60000.
     */
    public void setTimeoutSeconds(long timeoutSeconds) {
        this.timeoutMillis = timeoutSeconds * 1000L;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTransId() {
        return transId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }


    public void setIv(String iv) {
        this.iv = iv;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setTransId(String transId) {
        this.transId = transId;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order is iv, token, type, content, transId, mac, timeout, which is not the
        // field order; a reader must follow this sequence.
        parcel.writeString(iv);
        parcel.writeString(token);
        parcel.writeString(type);
        parcel.writeString(content);
        parcel.writeString(transId);
        parcel.writeString(mac);
        // The timeout goes out in milliseconds, already converted by setTimeoutSeconds.
        parcel.writeLong(timeoutMillis);
    }

}
