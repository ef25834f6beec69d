package miteno.message;

import android.os.Parcel;

import java.util.List;

/**
 * Body of a "multisignaturecallback" answer: the signatures, with the other fields kept in the
 * PendingMessage fields as MessageCodec sets them (subject in uuid, oauthtoken in iv, signaturealg
 * in content, signaturetime in transId, status in mac).
 */
public class MultiSignatureResponse extends PendingMessage {

    private final List<String> signatures;

    public MultiSignatureResponse(List<String> signatures) {
        this.signatures = signatures;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The signature count comes first, then the signatures, then the PendingMessage fields.
        parcel.writeInt(signatures.size());
        // A null signature list throws NullPointerException at size() above.
        for (String signature : signatures) {
            parcel.writeString(signature);
        }
        // PendingMessage fields follow as content, transId, mac, iv, uuid. A reader must match
        // this order.
        parcel.writeString(content);
        parcel.writeString(transId);
        parcel.writeString(mac);
        parcel.writeString(iv);
        parcel.writeString(uuid);
    }
}
