/*
 * Rebuilds an IdToken from a SafeParcel-encoded parcel. It reads the object header to learn where
 * the object ends, then walks the fields by id. Field 1 becomes the account type and field 2 the
 * token string, and any other id is skipped so that unknown fields don't break reading.
 */
package app.credentials;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.credentials.IdToken;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class IdTokenCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Either value stays null if its field never appears.
        String accountType = null;
        String idToken = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
                case 2:
                    idToken = SafeParcelReader.createString(parcel, header);
                    break;
                case 1:
                    accountType = SafeParcelReader.createString(parcel, header);
                    break;
            } 
        } 
        // Fails if the fields did not end exactly at the position the header declared.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new IdToken(accountType, idToken);
    }

    @Override
    public final Object[] newArray(int size) {
        return new IdToken[size];
    }
}
