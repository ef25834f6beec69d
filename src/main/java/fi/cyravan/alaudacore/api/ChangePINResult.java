/*
 * Status-only result of a PIN change; creating it and moving it through a Parcel are handled
 * entirely by MitenoResult, and it adds no fields.
 */
package fi.cyravan.alaudacore.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The class ChangePINResult represents the result of a change PIN operation.
 *         
 */
public class ChangePINResult extends MitenoResult {

	
	/** Parcelable creator. */
    public static final Creator CREATOR = new Creator() {
        @Override
        public ChangePINResult createFromParcel(Parcel in) {
            return new ChangePINResult(in);
        }

        @Override
        public ChangePINResult[] newArray(int size) {
            return new ChangePINResult[size];
        }
    };
    
    /**
     * Both constructors are protected, so code outside the package or subclasses can only obtain
     * instances through CREATOR.
     */
    protected ChangePINResult(Parcel in) {
        super(in);
    }

    protected ChangePINResult(String status) {
        super(status);
    }

   
}
