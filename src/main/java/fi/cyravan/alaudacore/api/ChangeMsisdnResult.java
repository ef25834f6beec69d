package fi.cyravan.alaudacore.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The class ChangeMsisdnResult represents the result of a change msisdn operation.
 *         
 */
public class ChangeMsisdnResult extends MitenoResult {

	
	/* Parcelable interface creator */
    public static final Creator CREATOR = new Creator() {
        // The creator is needed for Parcelable; no fields beyond the superclass are parcelled.
        @Override
        public ChangeMsisdnResult createFromParcel(Parcel in) {
            return new ChangeMsisdnResult(in);
        }

        @Override
        public ChangeMsisdnResult[] newArray(int size) {
            return new ChangeMsisdnResult[size];
        }
    };

    
    /**
     * Instantiates a new result.
     *
     * @param status
     */
    public ChangeMsisdnResult(String status) {
        super(status);
    }

    /**
     * Parcel constructor for Parcelable interface
     * @param in Parcel
     */
    protected ChangeMsisdnResult(Parcel in) {
        super(in);
    }


 
}
