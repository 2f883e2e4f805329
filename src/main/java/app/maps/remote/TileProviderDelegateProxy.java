/*
 * Binder client wrapper for the tile provider interface that only sets its descriptor and adds no
 * calls.
 */
package app.maps.remote;

import android.os.IBinder;

public final class TileProviderDelegateProxy extends RemoteProxy implements TileProviderDelegate {

    TileProviderDelegateProxy(IBinder binder) {
        super(binder, "com.google.android.gms.maps.model.internal.ITileProviderDelegate");
    }
}
