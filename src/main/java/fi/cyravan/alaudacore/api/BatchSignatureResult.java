package fi.cyravan.alaudacore.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The class BatchSignatureResult represents the result of a signing operation.
 *         
 */
public class BatchSignatureResult extends MitenoResult {

	
	/** Parcelable interface creator */
    public static final Creator CREATOR = new Creator() {
        // The creator is needed for Parcelable; it rebuilds the result from the fields the
        // superclass wrote.
        @Override
        public BatchSignatureResult createFromParcel(Parcel in) {
            return new BatchSignatureResult(in);
        }

        @Override
        public BatchSignatureResult[] newArray(int size) {
            return new BatchSignatureResult[size];
        }
    };

    /**
     * Instantiates a new result.
     *
     * @param status returned from miteno
     */
    public BatchSignatureResult(String status) {
        super(status);
    }

    /**
     * Parcel constructor for Parcelable interface
     * @param in Parcel
     */
    public BatchSignatureResult(Parcel in) {
        super(in);
    }


}
