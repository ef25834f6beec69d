/*
 * Message whose encrypted flag is always passed as true, carrying a session key and a nonce on top
 * of the base message fields.
 */
package miteno.message;

import android.os.Parcel;

public class EncryptedMessage extends MitenoMessage {

    private final String sessionKey;
    private final String nonce;

    public EncryptedMessage(String content, String iv, MessageTarget target, String mac, String sessionKey, String nonce, String type) {
        super(content, iv, target, mac, true, type);
        this.sessionKey = sessionKey;
        this.nonce = nonce;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The two extra strings are appended after the whole base layout, so a reader must take
        // them after the base fields, body and uuid included.
        super.writeToParcel(dest, flags);
        dest.writeString(sessionKey);
        dest.writeString(nonce);
    }

}
