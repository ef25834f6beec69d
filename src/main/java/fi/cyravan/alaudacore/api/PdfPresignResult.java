/*
 * A MitenoResult that also carries a signature profile and a certificate string. writeToParcel
 * writes the base fields first and then the two strings. The Parcel constructor reads the base
 * through super(in) and then the strings in the same order, so both sides must stay aligned.
 */
package fi.cyravan.alaudacore.api;

import android.os.Parcel;
import android.os.Parcelable;

public class PdfPresignResult extends MitenoResult {

    private String signatureProfile;
    private String cert;

    protected PdfPresignResult(Parcel in) {
        super(in);
        this.signatureProfile = in.readString();
        this.cert               = in.readString();
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public PdfPresignResult createFromParcel(Parcel in) {
            return new PdfPresignResult(in);
        }

        @Override
        public PdfPresignResult[] newArray(int size) {
            return new PdfPresignResult[size];
        }
    };

    /**
     * Status comes last here, after the two strings passed on to the fields.
     */
    public PdfPresignResult(String signatureProfile, String cert, String status) {
        super(status);
        this.signatureProfile = signatureProfile;
        this.cert = cert;
    }

    public String getCert() {
        return cert;
    }

    public String getSignatureProfile() {
        return signatureProfile;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeString(this.signatureProfile);
        parcel.writeString(this.cert);
    }
}
