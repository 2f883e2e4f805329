/*
 * Checks BinderProxy and BinderStub in one process: DoublerStub itself is passed to DoublerProxy
 * as the IBinder, so transact reaches the stub without IPC. The tests cover a correct descriptor,
 * a mismatched one that ends in SecurityException, and an exception written into the reply that is
 * thrown again on the client.
 */
package app.binder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BinderProxyTest {

    private static final String DESCRIPTOR = "test.IDoubler";

    /** The remote side: doubles a number, and refuses a negative one with an exception. */
    private static final class DoublerStub extends BinderStub {
        DoublerStub() {
            super(DESCRIPTOR);
        }

        @Override
        protected boolean onTransactFallback(int code, Parcel data, Parcel reply, int flags) {
            // Reads the single int. A negative value is answered with an exception; otherwise
            // writeNoException comes before the doubled value, the order the proxy reads back.
            int value = data.readInt();
            if (value < 0) {
                reply.writeException(new IllegalArgumentException("negative"));
            } else {
                reply.writeNoException();
                reply.writeInt(2 * value);
            }
            return true;
        }
    }

    private static final class DoublerProxy extends BinderProxy {
        DoublerProxy(IBinder binder, String descriptor) {
            super(binder, descriptor);
        }

        int doubled(int value) throws RemoteException {
            // The stub compares the descriptor given to the proxy with its own, so test.IOther
            // against test.IDoubler is refused.
            Parcel data = newRequestParcel();
            data.writeInt(value);
            // doubled reads the int straight away and the negative case throws
            // IllegalArgumentException, so transact has already read the exception header of the
            // reply. The caller recycles the reply.
            Parcel reply = transact(1, data);
            int result = reply.readInt();
            reply.recycle();
            return result;
        }
    }

    @Test
    public void requestWithTheInterfaceNameGetsTheAnswer() throws RemoteException {
        // 21 doubled gives 42.
        assertEquals(42, new DoublerProxy(new DoublerStub(), DESCRIPTOR).doubled(21));
    }

    @Test
    public void wrongInterfaceNameIsRefused() {
        DoublerProxy proxy = new DoublerProxy(new DoublerStub(), "test.IOther");
        assertThrows(SecurityException.class, () -> proxy.doubled(21));
    }

    @Test
    public void remoteExceptionComesBack() {
        DoublerProxy proxy = new DoublerProxy(new DoublerStub(), DESCRIPTOR);
        assertThrows(IllegalArgumentException.class, () -> proxy.doubled(-1));
    }
}
