/*
 * Sends an IdToken through a Parcel: writeToParcel writes it, the position is rewound,
 * IdTokenCreator reads it back, and equals compares the copy with the original.
 */
package app.credentials;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.google.android.gms.auth.api.credentials.IdToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class IdTokenCreatorTest {

    @Test
    public void idTokenReadsBack() {
        IdToken token = new IdToken("https://accounts.example", "header.payload.signature");
        Parcel parcel = Parcel.obtain();
        token.writeToParcel(parcel, 0);
        // Without the rewind the creator would start reading at the end of what was written.
        parcel.setDataPosition(0);
        assertEquals(token, new IdTokenCreator().createFromParcel(parcel));
        parcel.recycle();
    }
}
