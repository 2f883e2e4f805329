/*
 * Sends MarkerDelegate calls across a binder: each call writes the interface token, transacts with
 * a fixed code and reads then recycles the reply. Codes 17 and 16 must match those
 * MarkerDelegateStub dispatches.
 */
package app.maps.remote;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class MarkerDelegateProxy extends RemoteProxy implements MarkerDelegate {

    MarkerDelegateProxy(IBinder binder) {
        super(binder, "com.google.android.gms.maps.model.internal.IMarkerDelegate");
    }

    @Override
    public final int getZIndex() throws RemoteException {
        Parcel reply = transactAndRead(17, obtainParcelWithToken());
        int result = reply.readInt();
        reply.recycle();
        return result;
    }

    @Override
    public final boolean isSame(MarkerDelegate other) throws RemoteException {
        Parcel data = obtainParcelWithToken();
        // The other marker goes through ParcelHelper, and the answer is read back as the int 1 or
        // 0 the stub writes.
        ParcelHelper.writeMarkerDelegate(data, other);
        Parcel reply = transactAndRead(16, data);
        boolean result = ParcelHelper.readBoolean(reply);
        reply.recycle();
        return result;
    }
}
