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
        // Transaction code 17 must match the remote side's numbering. The reply is recycled here
        // because transactAndRead hands it to the caller.
        Parcel __out = transactAndRead(17, obtainParcelWithToken());
        int result = __out.readInt();
        __out.recycle();
        return result;
    }

    @Override
    public final boolean isSame(MarkerDelegate other) throws RemoteException {
        Parcel _data = obtainParcelWithToken();
        // Writes the other marker after the interface token, so argument order matches what the
        // remote side reads.
        ParcelHelper.writeMarkerDelegate(_data, other);
        // Transaction code 16 must match the remote side's numbering.
        Parcel _reply = transactAndRead(16, _data);
        boolean _result = ParcelHelper.readBoolean(_reply);
        _reply.recycle();
        return _result;
    }
}
