/*
 * Base for binder client proxies: it holds the remote binder and its interface descriptor, builds
 * request parcels headed by that descriptor, and sends them. transactAndRead hands the reply to
 * the caller, who must read and recycle it. transactVoid recycles both parcels itself.
 */
package app.maps.remote;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteProxy implements IInterface {

    private final IBinder binder;
    private final String descriptor;

    protected RemoteProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    @Override
    public final IBinder asBinder() {
        return binder;
    }

    /**
     * The request parcel is recycled in every case. The reply is recycled here only when a
     * RuntimeException is thrown; on success the caller owns it.
     */
    protected final Parcel transactAndRead(int code, Parcel in) throws RemoteException {
        Parcel out = Parcel.obtain();
        try {
            this.binder.transact(code, in, out, 0);
            // readException rethrows an exception the remote side recorded, so errors surface
            // before any result is read.
            out.readException();
        } catch (RuntimeException e) {
            out.recycle();
            throw e;
        } finally {
            in.recycle();
        }
        return out;
    }

    protected final Parcel obtainParcelWithToken() {
        Parcel data = Parcel.obtain();
        // The token must come first, since the stub's enforceInterface reads it before any
        // argument.
        data.writeInterfaceToken(this.descriptor);
        return data;
    }

    protected final void transactVoid(int code, Parcel data) throws RemoteException {
        Parcel out = Parcel.obtain();
        try {
            this.binder.transact(code, data, out, 0);
            out.readException();
        } finally {
            data.recycle();
            out.recycle();
        }
    }
}
