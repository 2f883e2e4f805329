/*
 * Checks the asInterface rule for three delegate stubs: null gives null, a local stub comes back
 * as itself, and any other binder is wrapped in the matching proxy. It also checks that
 * MarkerDelegateProxy, placed over a local Marker, forwards getZIndex and isSame.
 */
package app.maps.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DelegateStubsTest {

    /** A marker with z-index 4 that is the same marker only as itself. */
    private static final class Marker extends MarkerDelegateStub {
        @Override
        public int getZIndex() {
            return 4;
        }

        @Override
        public boolean isSame(MarkerDelegate marker) {
            return marker == this;
        }
    }

    @Test
    public void markerAsInterface() {
        MarkerDelegateStub local = new Marker();
        assertNull(MarkerDelegateStub.asInterface(null));
        assertSame(local, MarkerDelegateStub.asInterface(local));
        // A plain Binder is not one of the app's stubs, so it is wrapped in a proxy.
        assertTrue(MarkerDelegateStub.asInterface(new Binder()) instanceof MarkerDelegateProxy);
    }

    @Test
    public void markerProxyReachesTheStub() throws RemoteException {
        Marker stub = new Marker();
        MarkerDelegate marker = new MarkerDelegateProxy(stub);
        assertEquals(4, marker.getZIndex());
        // The proxy's binder here is the stub itself, so the identity check in Marker.isSame
        // holds; a second Marker is a different object.
        assertTrue(marker.isSame(marker));
        assertFalse(marker.isSame(new Marker()));

        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("com.google.android.gms.maps.model.internal.IMarkerDelegate");
        // Even with the right interface token, the stub answers false for transaction code 1.
        assertFalse(stub.transact(1, data, Parcel.obtain(), 0));
    }

    @Test
    public void bitmapDescriptorFactoryAsInterface() {
        BitmapDescriptorFactoryDelegateStub local = new BitmapDescriptorFactoryDelegateStub() {};
        Binder remote = new Binder();
        assertNull(BitmapDescriptorFactoryDelegateStub.asInterface(null));
        assertSame(local, BitmapDescriptorFactoryDelegateStub.asInterface(local));
        BitmapDescriptorFactoryDelegate proxy = BitmapDescriptorFactoryDelegateStub.asInterface(remote);
        assertTrue(proxy instanceof BitmapDescriptorFactoryDelegateProxy);
        // The proxy keeps the remote binder it wraps and hands it back from asBinder.
        assertSame(remote, proxy.asBinder());
    }

    @Test
    public void tileProviderAsInterface() {
        TileProviderDelegateStub local = new TileProviderDelegateStub() {};
        // As with the bitmap descriptor factory, a plain Binder stands for a remote object and
        // must come back wrapped.
        Binder remote = new Binder();
        assertNull(TileProviderDelegateStub.asInterface(null));
        assertSame(local, TileProviderDelegateStub.asInterface(local));
        TileProviderDelegate proxy = TileProviderDelegateStub.asInterface(remote);
        assertTrue(proxy instanceof TileProviderDelegateProxy);
        assertSame(remote, proxy.asBinder());
    }
}
