/*
 * Carries one or more data-to-be-signed strings, plus a key id, a transaction id and an expiry
 * time, across Android component boundaries as a Parcelable. It is built either from a single
 * MessageRecord or from an ExpiringList, and both of those constructors are protected.
 * writeToParcel writes the item count, each string, then keyId, transId and the timeout, and the
 * Parcel constructor reads them back in that order.
 */
package fi.cyravan.alaudacore.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import support.LogBuilder;

import java.util.ArrayList;
import java.util.List;

import miteno.message.ExpiringList;
import miteno.message.MessageRecord;

/**
 * A signing request: the data to be signed ({@link #getDtbd()}) and the key to sign it with ({@link #getKeyId()}).
 */
public class SignatureRequest implements Parcelable {

    /**
     * In the ExpiringList constructor this is the list returned by getItems, assigned without a
     * copy here, and getDtbds hands out the same reference.
     */
    private final List<String>  dtbds;
    private final String        keyId;
    private final String        transId;
    /**
     * Epoch milliseconds compared with System.currentTimeMillis in isExpired. A value of 0 means
     * the request never expires.
     */
    private final long          timeoutMillis;

    protected SignatureRequest(Parcel in) {
        this.dtbds = new ArrayList<>();

        // The count comes first so the reader knows how many strings follow before keyId.
        int nDtbds = in.readInt();
        for (int i=0; i<nDtbds; i++) {
            dtbds.add(in.readString());
        }
        this.keyId              = in.readString();
        this.transId            = in.readString();
        this.timeoutMillis      = in.readLong();
    }

    public static final Creator<SignatureRequest> CREATOR = new Creator<SignatureRequest>() {
        @Override
        public SignatureRequest createFromParcel(Parcel in) {
            return new SignatureRequest(in);
        }

        @Override
        public SignatureRequest[] newArray(int size) {
            return new SignatureRequest[size];
        }
    };

    /**
     * Builds a one-item request. The record's transId becomes keyId, and the transId passed in
     * becomes transId.
     */
    protected SignatureRequest(MessageRecord record, String transId) {
        this.dtbds              = new ArrayList<>();
        this.dtbds.add(record.getToken());
        this.keyId              = record.getTransId();
        this.transId            = transId;
        this.timeoutMillis      = record.getTimeoutMillis();
    }

    protected SignatureRequest(ExpiringList hashes, String transId) {
        this.dtbds              = hashes.getItems();
        this.keyId              = hashes.getName();
        this.transId            = transId;
        this.timeoutMillis      = hashes.getTimeoutMillis();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns only the first item. An empty list makes get(0) throw.
     */
    public String getDtbd() {
        return this.dtbds.get(0);
    }

    public List<String> getDtbds() {
        return this.dtbds;
    }

    public String getKeyId() {
        return this.keyId;
    }

    /**
     * @return The transaction identifier.
     */
    public String getTransId() {
        return this.transId;
    }

    /**
     * True only for two or more items. A one-item or empty request reports false.
     */
    public boolean isBatchSignatureRequest() {
        return dtbds.size() > 1;
    }

    @Deprecated
    public boolean isExpired() {
        Log.d("SignatureRequest", LogBuilder.start("TimeoutMillis=").append(this.timeoutMillis).toString());
        Log.d("SignatureRequest", "CurrentMillis="+System.currentTimeMillis());
        Log.d("SignatureRequest", "Diff="+(System.currentTimeMillis()-this.timeoutMillis));
        // With a timeout of 1000 and a current time of 1500, the request is expired. A timeout of
        // 0 is never expired, whatever the clock says.
        return System.currentTimeMillis() > this.timeoutMillis && this.timeoutMillis != 0;
    }

    @Override
    public String toString() {
        // The strings to be signed are left out of this text.
        return "SignatureRequest{" +
                "keyId='" + keyId + '\'' +
                ", transId='" + transId + '\'' +
                ", timeoutMillis=" + timeoutMillis +
                '}';
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.dtbds.size());
        for (String dtbd : dtbds) {
            parcel.writeString(dtbd);
        }
        parcel.writeString(this.keyId);
        parcel.writeString(this.transId);
        parcel.writeLong  (this.timeoutMillis);
    }
}
