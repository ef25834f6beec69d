package fi.cyravan.alaudacore.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Result of addSamKeys. All state and parcelling come from MitenoResult.
 */
public class AddSamKeyResult extends MitenoResult {

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public AddSamKeyResult createFromParcel(Parcel source) {
            return new AddSamKeyResult(source);
        }

        @Override
        public AddSamKeyResult[] newArray(int size) {
            return new AddSamKeyResult[size];
        }

    };

    /**
     * Used by CREATOR; reads the fields MitenoResult wrote.
     */
    protected AddSamKeyResult(Parcel source){
        super(source);
    }

    public AddSamKeyResult(String status) {
        super(status);
    }
}
