/*
 * Checks two Parcelable creators against parcels built by hand with SafeParcelWriter. Each parcel
 * gets an object header, numbered fields, and a finished header whose size word records where the
 * object ends. The creators must map fields by number regardless of order, skip numbers they do
 * not know, and refuse a parcel whose recorded size does not match its content. Each parcel is
 * rewound to position 0 before it is read, because writing leaves the position at the end.
 */
package app.parcel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.os.Parcel;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.fido.sourcedevice.SourceDirectTransferResult;
import com.google.android.gms.fido.sourcedevice.SourceStartDirectTransferOptions;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SourceDirectTransferCreatorsTest {

    /** A result in the SafeParcel format, with an unknown field 9 between the known ones. */
    private static Parcel resultParcel() {
        // Fields are written in the order 1, 9, 2, so the reader must match them by number rather
        // than by position.
        Parcel parcel = Parcel.obtain();
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeParcelable(parcel, 1, new Status(16, "canceled"), 0, false);
        SafeParcelWriter.writeString(parcel, 9, "unknown", false);
        SafeParcelWriter.writeInt(parcel, 2, 7);
        SafeParcelWriter.finishObjectHeader(parcel, start);
        parcel.setDataPosition(0);
        return parcel;
    }

    @Test
    public void resultReadsBackSkippingUnknownField() {
        SourceDirectTransferResult result = new SourceDirectTransferResultCreator().createFromParcel(resultParcel());
        assertEquals(new Status(16, "canceled"), result.status);
        // statusCode comes from field 2, which was written after the unknown field, so reading it
        // correctly shows that field 9 was skipped by its length.
        assertEquals(7, result.statusCode);
    }

    @Test
    public void optionsReadBack() {
        Account account = new Account("student@example.org", "org.example");
        Parcel parcel = Parcel.obtain();
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, 3);
        SafeParcelWriter.writeBoolean(parcel, 2, true);
        // A typed list holding one Account; the creator must rebuild it so that list equality with
        // the original holds.
        SafeParcelWriter.writeTypedList(parcel, 3, Collections.singletonList(account), false);
        SafeParcelWriter.writeBoolean(parcel, 4, false);
        SafeParcelWriter.writeString(parcel, 5, "high", false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
        parcel.setDataPosition(0);

        SourceStartDirectTransferOptions options =
                new SourceStartDirectTransferOptionsCreator().createFromParcel(parcel);
        assertEquals(3, options.version);
        assertTrue(options.prioritizeQuality);
        assertEquals(Collections.singletonList(account), options.accounts);
        assertFalse(options.showHints);
        assertEquals("high", options.priority);
    }

    @Test
    public void parcelEndingElsewhereThanItsHeaderSaysIsRefused() {
        Parcel parcel = resultParcel();
        // The object header's size word follows its header word; shrink it to end inside field 1.
        parcel.setDataPosition(4);
        // Writes 8 over the size word, so the header claims a length far shorter than the fields
        // actually written, and the reader must throw ParseException.
        parcel.writeInt(8);
        parcel.setDataPosition(0);
        assertThrows(SafeParcelReader.ParseException.class,
                () -> new SourceDirectTransferResultCreator().createFromParcel(parcel));
    }
}
