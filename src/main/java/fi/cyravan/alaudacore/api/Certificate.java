/*
 * Parcelable bean for one certificate entry of the user details, with Lombok-generated getters and
 * setters for every field. writeToParcel and the Parcel constructor handle the eight fields in the
 * same order, so changing one side without the other shifts every later field when the object is
 * read back.
 */
package fi.cyravan.alaudacore.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The Certificate object returned with getUserDetails
 *         
 */
@Getter @Setter
public class Certificate implements Parcelable {

	private String keyId;
	private String keyName;
	private String keyDef;
	/**
	 * Defaults to an empty list for the no-argument constructor; the Parcel constructor replaces
	 * it with the list read from the Parcel.
	 */
	private List<String> signatureProfiles = new ArrayList<>();
	private String certificate;
	private String validUntil;
	private String status;
	private String subject;

	/* Parcelable interface creator */
	public static final Creator<Certificate> CREATOR = new Creator<Certificate>() {
		@Override
		public Certificate createFromParcel(Parcel in) {
			return new Certificate(in);
		}

		@Override
		public Certificate[] newArray(int size) {
			return new Certificate[size];
		}
	};
	
	/**
	 * Default constructor
	 */
	public Certificate() {
	}

	/**
	 * Parcel constructor for Parcelable interface
	 * @param in Parcel
	 */
	protected Certificate(Parcel in) {
		keyId             = in.readString();
		keyName           = in.readString();
		keyDef            = in.readString();
		signatureProfiles = in.createStringArrayList();
		certificate       = in.readString();
		validUntil        = in.readString();
		status            = in.readString();
		subject           = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.keyId);
		dest.writeString(this.keyName);
		dest.writeString(this.keyDef);
		dest.writeStringList(this.signatureProfiles);
		dest.writeString(this.certificate);
		dest.writeString(this.validUntil);
		dest.writeString(this.status);
		dest.writeString(this.subject);
	}


	/**
	 * Alias that returns validUntil, so the expiry date is reachable both here and through the
	 * Lombok getter for validUntil.
	 */
	public String getNotAfter() {
		return this.validUntil;
	}

}
