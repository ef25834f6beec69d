package fi.cyravan.alaudacore.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The class EnrollDataResult represents the result of an enrollment operation.
 *         
 */
public class EnrollDataResult extends MitenoResult {
	
  /** The MSISDN. */
  private final String msisdn;

  
  /** Parcelable creator */
  public static final Creator CREATOR = new Creator() {
      @Override
      public EnrollDataResult createFromParcel(Parcel in) {
          return new EnrollDataResult(in);
      }

      @Override
      public EnrollDataResult[] newArray(int size) {
          return new EnrollDataResult[size];
      }
  };

  /**
   * Returns the msisdn .
   *
   * @return the MSISDN
   */
  public String getMsisdn() {
      return msisdn;
  }

  /**
   * Instantiates a new enrollment result.
   *
   * @param status returned by the Miteno backend
   * @param msisdn confirmed
   */
  public EnrollDataResult(String status, String msisdn) {
      super(status);
      this.msisdn = msisdn;
  }

  /**
   * Parcel constructor for Parcelable interface
   * @param in Parcel
   */
  protected EnrollDataResult(Parcel in) {
      // The msisdn is read after the superclass fields, matching the write order in writeToParcel.
      super(in);
      this.msisdn = in.readString();
  }
  
  @Override
  public void writeToParcel(Parcel dest, int flags) {
      // The superclass fields come first; the constructor reads them back in the same order.
      super.writeToParcel(dest, flags);
      dest.writeString(this.msisdn);
  }

}
