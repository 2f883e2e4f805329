package fido.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.fido.u2f.api.common.KeyHandle;
import com.google.android.gms.fido.u2f.api.common.RegisteredKey;

import d1.a_2;

/**
 * Parcel reader for RegisteredKey: field 2 is the key handle, 3 the challenge, 4 the app id.
 */
public final class RegisteredKeyCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = a_2.M(parcel);
        String appId = null;
        String challenge = null;
        KeyHandle keyHandle = null;
        // Fields may arrive in any order; one that never arrives reaches the constructor as null.
        while (parcel.dataPosition() < end) {
            int header = a_2.C(parcel);
            switch (a_2.u(header)) {
                case 2:
                    keyHandle = a_2.n(parcel, header, KeyHandle.CREATOR);
                    break;
                case 3:
                    challenge = a_2.o(parcel, header);
                    break;
                case 4:
                    appId = a_2.o(parcel, header);
                    break;
                // Other field numbers land here rather than failing the read.
                default:
                    a_2.L(parcel, header);
                    break;
            }
        }
        a_2.t(parcel, end);
        return new RegisteredKey(keyHandle, challenge, appId);
    }

    @Override
    public final Object[] newArray(int i) {
        return new RegisteredKey[i];
    }
}
