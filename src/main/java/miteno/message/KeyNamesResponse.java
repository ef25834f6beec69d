/*
 * Response holding a status, a retry token, a use-SAM-key string and a growing list of name and
 * key id pairs. Success is decided from the status alone.
 */
package miteno.message;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

public class KeyNamesResponse extends ParcelableBase {

    private String status;
    private String retryToken;
    private String useSamKey;
    /**
     * Starts as an empty list, so addKeyName can append at once; getKeyNames hands out this same
     * list, so a caller's changes show up here.
     */
    private List<KeyName> keyNames = new ArrayList<>();

    public List<KeyName> getKeyNames() {
        return keyNames;
    }

    public void setRetryToken(String retryToken) {
        this.retryToken = retryToken;
    }

    public void addKeyName(KeyName keyName) {
        this.keyNames.add(keyName);
    }

    public String getRetryToken() {
        return retryToken;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getUseSamKey() {
        return this.useSamKey;
    }

    public void setUseSamKey(String useSamKey) {
        this.useSamKey = useSamKey;
    }


    /**
     * The match ignores case, so "SUCCESS" and "Success" both count; an unset status gives false,
     * because equalsIgnoreCase returns false for null.
     */
    public boolean isSuccess() {
        return "success".equalsIgnoreCase(status);
    }

    /**
     * Only status, retry token and use-SAM-key value are written; the key names list is not parcelled.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(status);
        parcel.writeString(retryToken);
        parcel.writeString(useSamKey);
    }

    /**
     * Simple pair with public, mutable fields; toString prints both, with the key id labelled
     * keyid.
     */
    public static class KeyName {
        public String name;
        public String keyId;

        public KeyName(String name, String keyId) {
            this.name = name;
            this.keyId = keyId;
        }

        @Override
        public String toString() {
            return "KeyName{" +
                    "name='" + name + '\'' +
                    ", keyid='" + keyId + '\'' +
                    '}';
        }
    }
}
