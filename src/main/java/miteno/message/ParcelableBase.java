package miteno.message;

import android.os.Parcelable;

/**
 * Convenience wrapper for classes that implements the {@link Parcelable} interface
 *
 *
 * Inheritance from this class will make sure that {@link ParcelableBase} and its subclasses can be passed through
 * Android intent and/or bundle methods e.g. {@link android.content.Intent#putExtra(String, Parcelable)} and {@link android.os.Bundle#putParcelable(String, Parcelable)}
 */
public abstract class ParcelableBase implements Parcelable {
}
