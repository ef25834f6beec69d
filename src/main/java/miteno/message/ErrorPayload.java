package miteno.message;

import android.os.Parcel;

/**
 * Body of an "error" answer: the error code and the optional sub code, null when absent.
 */
public class ErrorPayload extends ParcelableBase {

    private String errorCode;
    private String errorSubCode;

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorSubCode(String errorSubCode) {
        this.errorSubCode = errorSubCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * The error code, the same as getErrorCode().
     */
    public String getCode() {
        return errorCode;
    }

    /**
     * The error sub code.
     */
    public String getDetail() {
        return errorSubCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The code is written first, then the sub code. A reader must keep this order, and either
        // may be null.
        parcel.writeString(errorCode);
        parcel.writeString(errorSubCode);
    }
}
