package fi.cyravan.alaudacore.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The class ChangePrefResult represents the result of a change preference operation.
 *         
 */
public class ChangePrefResult extends MitenoResult {

	
	/** Parcelable Creator */
    public static final Creator CREATOR = new Creator() {
        // The creator is needed for Parcelable; only the superclass status is parcelled.
        @Override
        public ChangePrefResult createFromParcel(Parcel in) {
            return new ChangePrefResult(in);
        }

        @Override
        public ChangePrefResult[] newArray(int size) {
            return new ChangePrefResult[size];
        }
    };

    /**
     * Instantiates a new result.
     *
     * @param status
     */
    public ChangePrefResult(String status) {
        super(status);
    }

    /**
     * Parcel constructor for Parcelable interface
     * @param in Parcel
     */
    protected ChangePrefResult(Parcel in) {
        super(in);
    }

}
