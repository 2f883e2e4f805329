/*
 * Client side of a binder call: it builds request parcels that start with the interface token and
 * sends them through the held IBinder. It returns the reply only after readException has rethrown
 * any exception the remote side wrote into it.
 */
package app.binder;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BinderProxy implements IInterface {
  private final IBinder binder;

  private final String interfaceDescriptor;

  protected BinderProxy(IBinder binder, String interfaceDescriptor) {
    this.binder = binder;
    this.interfaceDescriptor = interfaceDescriptor;
  }

  @Override
  public final IBinder asBinder() {
    return this.binder;
  }

  /**
   * Takes ownership of data and recycles it on every exit. On success the caller owns the returned
   * reply and must recycle it. A RuntimeException, including one rethrown by readException,
   * recycles the reply before it propagates.
   */
  protected final Parcel transact(int code, Parcel data) throws RemoteException {
    Parcel reply = Parcel.obtain();
    try {
      this.binder.transact(code, data, reply, 0);
      reply.readException();
      return reply;
    } catch (RuntimeException runtimeException) {
      reply.recycle();
      throw runtimeException;
    } finally {
      data.recycle();
    }
  }

  protected final Parcel newRequestParcel() {
    Parcel parcel = Parcel.obtain();
    parcel.writeInterfaceToken(this.interfaceDescriptor);
    return parcel;
  }
}
