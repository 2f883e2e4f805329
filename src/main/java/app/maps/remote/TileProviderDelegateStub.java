/*
 * Maps a binder to a TileProviderDelegate: null gives null, and a same-process object under the
 * descriptor is returned directly. Anything else is wrapped in TileProviderDelegateProxy, and
 * subclasses register under that descriptor.
 */
package app.maps.remote;

import android.os.IBinder;
import android.os.IInterface;

public abstract class TileProviderDelegateStub extends RemoteStub implements TileProviderDelegate {

    public static TileProviderDelegate asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }

        IInterface local = binder.queryLocalInterface("com.google.android.gms.maps.model.internal.ITileProviderDelegate");
        if (local instanceof TileProviderDelegate) {
            return (TileProviderDelegate) local;
        }

        return new TileProviderDelegateProxy(binder);
    }

    protected TileProviderDelegateStub() {
        super("com.google.android.gms.maps.model.internal.ITileProviderDelegate");
    }
}
