package app.maps.remote;

import android.os.IInterface;

/**
 * Binder interface of the bitmap descriptor factory.
 */
public interface BitmapDescriptorFactoryDelegate extends IInterface {
}
