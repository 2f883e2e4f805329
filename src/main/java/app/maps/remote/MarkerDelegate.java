/*
 * Binder interface for a marker that reports its z-index and compares itself with another marker,
 * with either call able to throw RemoteException.
 */
package app.maps.remote;

import android.os.IInterface;
import android.os.RemoteException;

public interface MarkerDelegate extends IInterface {

    int getZIndex() throws RemoteException;

    boolean isSame(MarkerDelegate marker) throws RemoteException;
}
