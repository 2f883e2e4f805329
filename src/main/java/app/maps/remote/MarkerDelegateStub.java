/*
 * Server side of MarkerDelegate: subclasses implement getZIndex and isSame. RemoteStub's
 * onTransact checks the interface token before handing user-range codes to dispatchTransaction
 * here. asInterface returns the local object within the process, otherwise a MarkerDelegateProxy,
 * and null for a null binder.
 */
package app.maps.remote;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class MarkerDelegateStub extends RemoteStub implements MarkerDelegate {

    public static MarkerDelegate asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }

        IInterface local = binder.queryLocalInterface("com.google.android.gms.maps.model.internal.IMarkerDelegate");
        if (local instanceof MarkerDelegate) {
            return (MarkerDelegate) local;
        }

        return new MarkerDelegateProxy(binder);
    }

    protected MarkerDelegateStub() {
        super("com.google.android.gms.maps.model.internal.IMarkerDelegate");
    }

    /** Answers the two codes MarkerDelegateProxy sends: 17 getZIndex, 16 isSame. */
    @Override
    protected boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case 16:
                // The argument binder is turned back into a MarkerDelegate through asInterface, so
                // a local marker arrives as itself and a null binder as null.
                boolean same = isSame(asInterface(data.readStrongBinder()));
                // writeNoException comes before the result because the proxy calls readException
                // before reading it.
                reply.writeNoException();
                reply.writeInt(same ? 1 : 0);
                return true;
            case 17:
                int zIndex = getZIndex();
                reply.writeNoException();
                reply.writeInt(zIndex);
                return true;
            // Returning false tells binder the code was not handled.
            default:
                return false;
        }
    }
}
