package fi.cyravan.alaudacore.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The class GeneratePUKResult represents the result of a PUK generation operation.
 *         
 */
public class GeneratePUKResult extends MitenoResult {
	
	
	/** The generated PUK. */
	private final char[] puk;


	/** Parcelable creator.*/
    public static final Creator CREATOR = new Creator() {
        @Override
        public GeneratePUKResult createFromParcel(Parcel in) {
            return new GeneratePUKResult(in);
        }

        @Override
        public GeneratePUKResult[] newArray(int size) {
            return new GeneratePUKResult[size];
        }
    };

    /**
     * Gets the puk (deprecated)
     *
     * @return the puk
     */
    @Deprecated
    public String getPuk() {
    	// This makes an immutable String copy that cannot be wiped; getPukArr returns the array
    	// itself.
    	return new String(this.puk);
    }
    
    public char[] getPukArr() {
    	return this.puk;
    }

    /**
     * Instantiates a new PUK generation result.
     *
     * @param status returned by Miteno
     * @param puk set by miteno
     */
    public GeneratePUKResult(String status, char[] puk) {
        super(status);
        this.puk = puk;
    }

    /**
     * Parcel constructor for Parcelable interface
     * @param in Parcel
     */
    protected GeneratePUKResult(Parcel in) {
        // The length is written first so that the array can be sized before readCharArray fills
        // it.
        super(in);
        this.puk = new char[in.readInt()];
        in.readCharArray(this.puk);
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	super.writeToParcel(dest, flags);
        dest.writeInt(this.puk.length);
        dest.writeCharArray(this.puk);
       
    }

}
