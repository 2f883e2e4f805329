/*
 * Turns a binder into a BitmapDescriptorFactoryDelegate, returning the same-process object when
 * one is attached under the descriptor and otherwise wrapping the binder in the proxy. Subclasses
 * are local implementations registered under that descriptor.
 */
package app.maps.remote;

import android.os.IBinder;
import android.os.IInterface;

public abstract class BitmapDescriptorFactoryDelegateStub extends RemoteStub implements BitmapDescriptorFactoryDelegate {

    public static BitmapDescriptorFactoryDelegate asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }

        // queryLocalInterface finds an object attached with this exact descriptor in this process;
        // a null binder has already returned null.
        IInterface local = binder.queryLocalInterface("com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
        if (local instanceof BitmapDescriptorFactoryDelegate) {
            return (BitmapDescriptorFactoryDelegate) local;
        }

        return new BitmapDescriptorFactoryDelegateProxy(binder);
    }

    protected BitmapDescriptorFactoryDelegateStub() {
        super("com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
    }
}
