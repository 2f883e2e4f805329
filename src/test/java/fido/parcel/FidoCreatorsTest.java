/*
 * Checks that two Parcelable creators rebuild a RegisteredKey and a SignResponseData equal to the
 * object written. readBack writes the object into a fresh Parcel, rewinds it and has the creator
 * read it back, and each test compares the result with assertEquals. Robolectric provides the
 * Parcel on the JVM.
 */
package fido.parcel;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.fido.u2f.api.common.KeyHandle;
import com.google.android.gms.fido.u2f.api.common.ProtocolVersion;
import com.google.android.gms.fido.u2f.api.common.RegisteredKey;
import com.google.android.gms.fido.u2f.api.common.SignResponseData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FidoCreatorsTest {

    private static Object readBack(Parcelable written, Parcelable.Creator<?> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            written.writeToParcel(parcel, 0);
            // Writing leaves the position at the end of the data, so without this rewind the
            // creator would read from the end.
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            // Recycling in finally hands the parcel back even when writing or reading throws.
            parcel.recycle();
        }
    }

    @Test
    public void registeredKeyReadsBack() {
        RegisteredKey key = new RegisteredKey(
                new KeyHandle(new byte[] {1, 2, 3}, ProtocolVersion.V2, null), "challenge", "https://app.example");
        assertEquals(key, readBack(key, new RegisteredKeyCreator()));
    }

    @Test
    public void signResponseDataReadsBack() {
        SignResponseData data = new SignResponseData(
                new byte[] {1, 2}, "client data", new byte[] {3, 4}, new byte[] {5, 6});
        assertEquals(data, readBack(data, new SignResponseDataCreator()));
    }
}
