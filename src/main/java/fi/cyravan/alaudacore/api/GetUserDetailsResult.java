/*
 * Parcelable result holding a user's account details and certificate list, built either from a
 * service CertificateContainer or from a Parcel. The container's generic fields are mapped onto
 * user fields, and getCertificate searches the certificate list by key id. writeToParcel and the
 * Parcel constructor keep the same field order, with the MitenoResult part first.
 */
package fi.cyravan.alaudacore.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import miteno.message.CertificateContainer;

/**
 * The class GetUserDetailsResult represents the result of the user data request.
 *         
 */
public class GetUserDetailsResult extends MitenoResult {

	/* Fields */
	private String msisdn;
	private String preferredSigningMethod;
	private boolean hasSim;
	private String state;
	private String language;
	/**
	 * Starts empty so readList in the Parcel constructor has a list to fill; the container
	 * constructor replaces it with whatever list getCertificates returns, with no copy made here.
	 */
	private List<Certificate> certificates = new ArrayList<>();
	

	/**
	 * Parcel creator
	 */
    public static final Creator CREATOR = new Creator() {
        @Override
        public GetUserDetailsResult createFromParcel(Parcel in) {
            return new GetUserDetailsResult(in);
        }

        @Override
        public GetUserDetailsResult[] newArray(int size) {
            return new GetUserDetailsResult[size];
        }
    };

	/**
	 * @param response the user details
	 * @param status
	 */
	public GetUserDetailsResult(CertificateContainer response, String status) {
		super(status);
		// Field mapping from the container: name becomes msisdn, active flag becomes hasSim, label
		// becomes state, description becomes language and alias becomes the preferred signing
		// method.
		this.msisdn    = response.getName();
		this.hasSim    = response.isActive();
		this.state     = response.getLabel();
		this.language  = response.getDescription();
		this.preferredSigningMethod = response.getAlias();
		this.certificates = response.getCertificates();
	}

    
    /**
     * Parcel constructor for Parcelable interface
     * @param in Parcel
     */
    protected GetUserDetailsResult(Parcel in) {
        super(in);

        this.msisdn                  = in.readString();
        this.preferredSigningMethod  = in.readString();
        // hasSim travels as the text "true" or "false" from String.valueOf, and Boolean.valueOf
        // turns it back; any other text, including null, reads as false.
        this.hasSim                  = Boolean.valueOf(in.readString());
        this.state                   = in.readString();
        this.language                = in.readString();
        in.readList(this.certificates, Certificate.class.getClassLoader());
    }


    /**
     * @return the certificate with the given key ID, or null
     */
    public Certificate getCertificate(String keyId) {
    	// Linear search returning the first certificate whose key id equals keyId. A null keyId
    	// matches nothing, and certificates with a null key id never match because equals is
    	// called on keyId.
    	if (keyId == null) {
    		return null;
    	}
    	for (Certificate cert : this.certificates) {
    		if (keyId.equals(cert.getKeyId())) {
    			return cert;
    		}
    	}
        return null;
    }

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
        dest.writeString(this.msisdn);
        dest.writeString(this.preferredSigningMethod);
        dest.writeString(String.valueOf(this.hasSim));
        dest.writeString(this.state);
        dest.writeString(this.language);
        dest.writeList(this.certificates);

	}

	/**
	 * @return the certificates
	 */
	public java.util.List<Certificate> getCertificates() {
		return certificates;
	}

	/**
	 * @return the language
	 */
	public String getLanguage() {
		return language;
	}
	
	/**
	 * @return the msisdn
	 */
	public String getMsisdn() {
		return msisdn;
	}

	/**
	 * @return the preferredSigningMethod
	 */
	public String getPreferredSigningMethod() {
		return preferredSigningMethod;
	}

	/**
	 * @return the state
	 */
	public String getState() {
		return state;
	}

	/**
	 * @return the hasSim
	 */
	public boolean isHasSim() {
		return hasSim;
	}


}
