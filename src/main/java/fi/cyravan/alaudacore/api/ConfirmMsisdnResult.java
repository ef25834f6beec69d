package fi.cyravan.alaudacore.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The class ConfirmMsisdnResult represents the result of a msisdn confirmation operation.
 *         
 */
public class ConfirmMsisdnResult extends MitenoResult{


	/** Parcelable creator */
	public static final Creator CREATOR = new Creator() {
		// The creator is needed for Parcelable; only the superclass status is parcelled.
		@Override
		public ConfirmMsisdnResult createFromParcel(Parcel in) {
			return new ConfirmMsisdnResult(in);
		}

		@Override
		public ConfirmMsisdnResult[] newArray(int size) {
			return new ConfirmMsisdnResult[size];
		}
	};

	/**
	 * Instantiates a new result.
	 *
	 * @param status
	 */
	public ConfirmMsisdnResult(String status) {
		super(status);
	}

	/**
	 * Parcel constructor for Parcelable interface
	 * @param in Parcel
	 */
	protected ConfirmMsisdnResult(Parcel in) {
		super(in);
	}

}
