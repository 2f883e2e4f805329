/*
 * Service-side binder base that attaches itself under a descriptor and routes incoming calls.
 * System codes go to Binder's own handling first, user codes must carry the matching interface
 * token, and anything left unhandled goes to onTransactFallback for subclasses to serve.
 */
package app.binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BinderStub extends Binder implements IInterface {
  protected BinderStub(String descriptor) {
    attachInterface(this, descriptor);
  }

  @Override
  public final IBinder asBinder() {
    return this;
  }

  /**
   * The default handles nothing, so any code a subclass doesn't cover is reported as not handled.
   */
  protected boolean onTransactFallback(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
    return false;
  }

  @Override
  public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
    // Codes above the last user transaction are handled by the system first.
    if (code > IBinder.LAST_CALL_TRANSACTION) {
      if (super.onTransact(code, data, reply, flags))
        return true;
    } else {
      // Rejects a user-range call whose token does not match this stub's descriptor before any
      // subclass code sees it.
      data.enforceInterface(getInterfaceDescriptor());
    }
    return onTransactFallback(code, data, reply, flags);
  }
}
