/*
 * Client-side binder wrapper for the bitmap descriptor factory interface; it only fixes the
 * descriptor and adds no calls of its own.
 */
package app.maps.remote;

import android.os.IBinder;

public final class BitmapDescriptorFactoryDelegateProxy extends RemoteProxy implements BitmapDescriptorFactoryDelegate {

    BitmapDescriptorFactoryDelegateProxy(IBinder binder) {
        super(binder, "com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
    }
}
