/*
 * Stores a VersionedParcelable in a Bundle by wrapping it in a ParcelImpl held by a nested Bundle,
 * and reads it back the same way. writeToBundle and readFromBundle must use the same inner key
 * "a", while toParcelable and unwrap convert between the two forms.
 */
package app.parcel;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.versionedparcelable.ParcelImpl;
import androidx.versionedparcelable.VersionedParcelable;

public abstract class ParcelBundles {

    /**
     * Accepts only ParcelImpl instances; anything else, including null, throws
     * IllegalArgumentException.
     */
    public static VersionedParcelable unwrap(Parcelable parcelable) {
        if (!(parcelable instanceof ParcelImpl)) {
            throw new IllegalArgumentException("Invalid parcel");
        } else {
            return ((ParcelImpl) parcelable).getVersionedParcel();
        }
    }

    /**
     * Returns null when the key is absent or when any RuntimeException occurs, such as a
     * non-Bundle value failing the cast or unwrap rejecting the inner value.
     */
    public static VersionedParcelable readFromBundle(Bundle bundle, String key) {
        try {
            Bundle inner = (Bundle) bundle.getParcelable(key);
            if (inner == null)
                return null;
            // Sets this class's loader so the inner bundle can unparcel the ParcelImpl it holds.
            inner.setClassLoader(ParcelBundles.class.getClassLoader());
            return unwrap(inner.getParcelable("a"));
        } catch (RuntimeException e) {
            return null;
        }
    }

    // The payload is stored in an inner bundle under the key "a".
    public static void writeToBundle(Bundle bundle, String key, VersionedParcelable payload) {
        // A null payload leaves the bundle unchanged, so any earlier value under the key survives.
        if (payload == null)
            return;
        Bundle inner = new Bundle();
        inner.putParcelable("a", toParcelable(payload));
        bundle.putParcelable(key, inner);
    }

    public static Parcelable toParcelable(VersionedParcelable payload) {
        return new ParcelImpl(payload);
    }
}
