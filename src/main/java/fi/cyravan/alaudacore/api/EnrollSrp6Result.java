package fi.cyravan.alaudacore.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The class EnrollSrp6Result represents the result of an enrollment operation.
 *         
 */
public class EnrollSrp6Result extends MitenoResult {
	
	
	/** Parcelable creator. */
    public static final Creator CREATOR = new Creator() {
        // The creator is needed for Parcelable; only the superclass status is parcelled.
        @Override
        public EnrollSrp6Result createFromParcel(Parcel in) {
            return new EnrollSrp6Result(in);
        }

        @Override
        public EnrollSrp6Result[] newArray(int size) {
            return new EnrollSrp6Result[size];
        }
    };

    /**
     * Instantiates a new result.
     *
     * @param status
     */
    public EnrollSrp6Result(String status) {
        super(status);
    }

    /**
     * Parcel constructor for Parcelable interface
     * @param in Parcel
     */
    protected EnrollSrp6Result(Parcel in) {
        super(in);
    }

}
