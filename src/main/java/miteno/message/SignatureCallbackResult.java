/*
 * Collects the six fields of a signaturecallback answer through setters, and any field that is
 * never set stays null. The same values can be turned into the API's SignatureResult or written to
 * a Parcel.
 */
package miteno.message;

import android.os.Parcel;

import fi.cyravan.alaudacore.api.SignatureResult;

/**
 * Body of a "signaturecallback" answer; toSignatureResult gives the API's SignatureResult.
 */
public class SignatureCallbackResult extends ParcelableBase {

    private String subject;
    private String oauthToken;
    private String signature;
    private String signatureAlg;
    private String signatureTime;
    private String status;

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setOauthToken(String oauthToken) {
        this.oauthToken = oauthToken;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setSignatureAlg(String signatureAlg) {
        this.signatureAlg = signatureAlg;
    }

    public void setSignatureTime(String signatureTime) {
        this.signatureTime = signatureTime;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public SignatureResult toSignatureResult() {
        // The arguments follow the SignatureResult constructor rather than the field order: status
        // comes first and subject last.
        return new SignatureResult(status, signature, signatureAlg, signatureTime, oauthToken, subject);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The Parcel order is subject, oauthToken, signature, signatureAlg, signatureTime, status,
        // and whatever reads this Parcel must use the same order.
        parcel.writeString(subject);
        parcel.writeString(oauthToken);
        parcel.writeString(signature);
        parcel.writeString(signatureAlg);
        parcel.writeString(signatureTime);
        parcel.writeString(status);
    }
}
