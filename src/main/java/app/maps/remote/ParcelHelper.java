package app.maps.remote;

import android.os.Parcel;

/**
 * Reads and writes the argument and result types of the delegate calls.
 */
final class ParcelHelper {

    private ParcelHelper() {
    }

    /** Writes the marker's binder, or a null binder for no marker. */
    static void writeMarkerDelegate(Parcel parcel, MarkerDelegate marker) {
        parcel.writeStrongBinder(marker == null ? null : marker.asBinder());
    }

    static boolean readBoolean(Parcel parcel) {
        return parcel.readInt() != 0;
    }
}
