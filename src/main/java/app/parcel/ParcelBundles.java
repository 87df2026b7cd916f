package app.parcel;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.versionedparcelable.ParcelImpl;
import androidx.versionedparcelable.VersionedParcelable;

public abstract class ParcelBundles {

    /**
     * Any value that is not a ParcelImpl, null included, raises IllegalArgumentException.
     */
    public static VersionedParcelable unwrap(Parcelable parcelable) {
        if (!(parcelable instanceof ParcelImpl)) {
            throw new IllegalArgumentException("Invalid parcel");
        } else {
            return ((ParcelImpl) parcelable).getVersionedParcel();
        }
    }

    /**
     * Yields null both for a missing key and for any runtime failure while reading, such as a
     * wrong type.
     */
    public static VersionedParcelable readFromBundle(Bundle bundle, String s) {
        try {
            Bundle bundle1 = (Bundle) bundle.getParcelable(s);
            if (bundle1 == null)
                return null;
            // The inner bundle needs this class loader before ParcelImpl can be unparcelled from
            // it.
            bundle1.setClassLoader(ParcelBundles.class.getClassLoader());
            return unwrap(bundle1.getParcelable("a"));
        } catch (RuntimeException runtimeexception) {
            return null;
        }
    }

    // The payload is stored in an inner bundle under the key "a".
    public static void writeToBundle(Bundle bundle, String s, VersionedParcelable parcelpayload) {
        // A null payload writes nothing, so reading the key back yields null.
        if (parcelpayload == null)
            return;
        Bundle bundle1 = new Bundle();
        bundle1.putParcelable("a", toParcelable(parcelpayload));
        bundle.putParcelable(s, bundle1);
    }

    public static Parcelable toParcelable(VersionedParcelable parcelpayload) {
        return new ParcelImpl(parcelpayload);
    }
}
