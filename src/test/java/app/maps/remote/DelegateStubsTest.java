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

    /** The remote side of a marker: z-index 4, and the same marker only as itself. */
    private static final class RemoteMarker extends Binder {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            data.enforceInterface("com.google.android.gms.maps.model.internal.IMarkerDelegate");
            reply.writeNoException();
            reply.writeInt(code == 17 ? 4 : data.readStrongBinder() == this ? 1 : 0);
            return true;
        }
    }

    @Test
    public void markerAsInterface() {
        MarkerDelegateStub local = new MarkerDelegateStub() {
            @Override
            public int getZIndex() {
                return 0;
            }

            @Override
            public boolean isSame(MarkerDelegate marker) {
                return false;
            }
        };
        assertNull(MarkerDelegateStub.asInterface(null));
        assertSame(local, MarkerDelegateStub.asInterface(local));
        assertTrue(MarkerDelegateStub.asInterface(new RemoteMarker()) instanceof MarkerDelegateProxy);
    }

    @Test
    public void markerProxyReachesTheRemoteSide() throws RemoteException {
        MarkerDelegate marker = MarkerDelegateStub.asInterface(new RemoteMarker());
        assertEquals(4, marker.getZIndex());
        assertTrue(marker.isSame(marker));
        assertFalse(marker.isSame(MarkerDelegateStub.asInterface(new RemoteMarker())));
    }

    @Test
    public void bitmapDescriptorFactoryAsInterface() {
        BitmapDescriptorFactoryDelegateStub local = new BitmapDescriptorFactoryDelegateStub() {};
        Binder remote = new Binder();
        assertNull(BitmapDescriptorFactoryDelegateStub.asInterface(null));
        assertSame(local, BitmapDescriptorFactoryDelegateStub.asInterface(local));
        BitmapDescriptorFactoryDelegate proxy = BitmapDescriptorFactoryDelegateStub.asInterface(remote);
        assertTrue(proxy instanceof BitmapDescriptorFactoryDelegateProxy);
        assertSame(remote, proxy.asBinder());
    }

    @Test
    public void tileProviderAsInterface() {
        TileProviderDelegateStub local = new TileProviderDelegateStub() {};
        Binder remote = new Binder();
        assertNull(TileProviderDelegateStub.asInterface(null));
        assertSame(local, TileProviderDelegateStub.asInterface(local));
        TileProviderDelegate proxy = TileProviderDelegateStub.asInterface(remote);
        assertTrue(proxy instanceof TileProviderDelegateProxy);
        assertSame(remote, proxy.asBinder());
    }
}
