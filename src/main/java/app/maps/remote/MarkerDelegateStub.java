package app.maps.remote;

import android.os.IBinder;
import android.os.IInterface;

public abstract class MarkerDelegateStub extends RemoteStub implements MarkerDelegate {

    /**
     * Returns null for a null binder. In-process returns the local marker as-is; otherwise wraps
     * the binder in a MarkerDelegateProxy.
     */
    public static MarkerDelegate asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }

        IInterface inflater = binder.queryLocalInterface("com.google.android.gms.maps.model.internal.IMarkerDelegate");
        if (inflater instanceof MarkerDelegate) {
            return (MarkerDelegate) inflater;
        }

        return new MarkerDelegateProxy(binder);
    }

    protected MarkerDelegateStub() {
        super("com.google.android.gms.maps.model.internal.IMarkerDelegate");
    }
}
