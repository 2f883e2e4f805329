/*
 * Rebuilds a RegisteredKey from a SafeParcel-encoded Parcel: after validating the object header,
 * it reads field headers until the object's end position, taking field 2 as the KeyHandle, 3 as
 * the challenge and 4 as the app id, and skipping any other id. Fields absent from the parcel stay
 * null in the result.
 */
package fido.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.fido.u2f.api.common.KeyHandle;
import com.google.android.gms.fido.u2f.api.common.RegisteredKey;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class RegisteredKeyCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String appId = null;
        String challenge = null;
        KeyHandle keyHandle = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    keyHandle = SafeParcelReader.createParcelable(parcel, header, KeyHandle.CREATOR);
                    break;
                case 3:
                    challenge = SafeParcelReader.createString(parcel, header);
                    break;
                case 4:
                    appId = SafeParcelReader.createString(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Throws if reading stopped anywhere other than exactly at the object's end.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new RegisteredKey(keyHandle, challenge, appId);
    }

    @Override
    public final Object[] newArray(int size) {
        return new RegisteredKey[size];
    }
}
