/*
 * A MitenoResult that adds a signature, its algorithm, a signing time, an OAuth token and a
 * subject, all as strings. writeToParcel writes the base fields and then these five. The Parcel
 * constructor reads the base through super(in) and then the five in the same order, so any new
 * field must be added at the same position on both sides.
 */
package fi.cyravan.alaudacore.api;

import android.os.Parcel;
import android.os.Parcelable;

public class SignatureResult extends MitenoResult {

    private final String signature;
    private final String signatureAlg;
    private final String signatureTime;
    private final String oauthToken;
    private final String subject;

    protected SignatureResult(Parcel in) {
        super(in);
        this.signature       = in.readString();
        this.signatureAlg    = in.readString();
        this.signatureTime   = in.readString();
        this.oauthToken      = in.readString();
        this.subject         = in.readString();
    }
    /**
     * Status is the first parameter here, unlike PdfPresignResult, where it is last.
     */
    public SignatureResult(String status, String signature, String signatureAlgorithm, String signatureTime, String oauthToken, String subject) {
        super(status);
        this.signature      = signature;
        this.signatureAlg   = signatureAlgorithm;
        this.signatureTime  = signatureTime;
        this.oauthToken     = oauthToken;
        this.subject        = subject;
    }

    public String getOauthToken() {
        return oauthToken;
    }

    public String getSignature() {
        return signature;
    }

    public String getSignatureAlg() {
        return signatureAlg;
    }

    public String getSignatureTime() {
        return signatureTime;
    }

    public String getSubject() {
        return subject;
    }

    /**
     * CREATOR rebuilds instances through the Parcel constructor, which consumes the base fields
     * before this class's five strings.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public SignatureResult createFromParcel(Parcel in) {
            return new SignatureResult(in);
        }

        @Override
        public SignatureResult[] newArray(int size) {
            return new SignatureResult[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeString(this.signature);
        parcel.writeString(this.signatureAlg);
        parcel.writeString(this.signatureTime);
        parcel.writeString(this.oauthToken);
        parcel.writeString(this.subject);
    }
}
