/*
 * Holds a named, aliased set of certificates with an active flag, hash, label and description, all
 * filled through setters, and writes them into an Android Parcel. Lookup by key id scans the
 * certificate list. writeToParcel lays the fields out in a fixed order that any reader must
 * mirror.
 */
package miteno.message;

import android.os.Parcel;

import fi.cyravan.alaudacore.api.Certificate;

import java.util.List;

public class CertificateContainer extends ParcelableBase {

    private String name;
    private String alias;
    private boolean active;
    private String hash;
    private List<Certificate> certificates;
    private String label;
    private String description;

    /**
     * Scans the list in order and returns the first certificate whose getKeyId equals keyId, so
     * with duplicate key ids the earlier one wins. A null keyId returns null before the list is
     * touched, and no match also returns null. The certificate list must be set before this is
     * called.
     */
    public Certificate findCertificateByKeyId(String keyId) {
        if (keyId == null) {
            return null;
        }
        for (Certificate certificate : certificates) {
            if (keyId.equals(certificate.getKeyId())) {
                return certificate;
            }
        }
        return null;
    }

    public List<Certificate> getCertificates() {
        return certificates;
    }

    public void setCertificates(List<Certificate> certificates) {
        this.certificates = certificates;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(name);
        parcel.writeString(alias);
        // The flag is written as the string "true" or "false" rather than as a byte, so a reader
        // must read a string and parse it back.
        parcel.writeString(Boolean.toString(active));
        parcel.writeString(hash);
        // The count comes before the certificates so a reader knows how many parcelables follow;
        // the list must be set, since size() is called on it.
        parcel.writeInt(certificates.size());

        for (Certificate certificate : certificates) {
            parcel.writeParcelable(certificate, 0);
        }
        parcel.writeString(label);
        parcel.writeString(description);
    }
}
