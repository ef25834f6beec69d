/*
 * Abstract parcelable base that holds mutable message fields for subclasses: content, transaction
 * id, MAC, IV and uuid, each with its own setter. It sets no parcel layout itself, so
 * writeToParcel is left to subclasses.
 */
package miteno.message;

public abstract class PendingMessage extends ParcelableBase {

    protected String content;
    protected String transId;
    protected String mac;
    protected String iv;
    protected String uuid;

    public void setIv(String iv) {
        this.iv = iv;
    }
    
    public void setContent(String content) {
        this.content = content;
    }

    public void setTransId(String transId) {
        this.transId = transId;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
