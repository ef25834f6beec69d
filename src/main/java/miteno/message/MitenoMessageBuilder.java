/*
 * Fluent builder for MitenoMessage. Each setter stores one field and returns the builder, so calls
 * can be chained before build.
 */
package miteno.message;

import android.os.Parcel;

/**
 * Builds an MitenoMessage from the set fields, or from a parcel when one is held.
 */
public class MitenoMessageBuilder {

    private String content;
    private String iv;
    private MessageTarget target;
    private String mac;
    private String type;
    private boolean encrypted;
    private Parcel parcel;


    public MitenoMessage build() {
        if (parcel != null) {
            return new MitenoMessage(parcel);
        }

        // The target must be set before build, because the constructor calls isTransId on it;
        // encrypted is false unless setEncrypted(true) was called.
        return new MitenoMessage(content, iv, target, mac, encrypted, type);
    }


    public MitenoMessageBuilder setContent(String content) {
        this.content = content;
        return this;
    }

    public MitenoMessageBuilder setTarget(MessageTarget target) {
        this.target = target;
        return this;
    }

    public MitenoMessageBuilder setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
        return this;
    }

    public MitenoMessageBuilder setIv(String iv) {
        this.iv = iv;
        return this;
    }

    public MitenoMessageBuilder setMac(String mac) {
        this.mac = mac;
        return this;
    }

    public MitenoMessageBuilder setType(String type) {
        this.type = type;
        return this;
    }
}
