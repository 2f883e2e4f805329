/*
 * Rebuilds a SignResponseData from a SafeParcel-encoded Parcel by reading field headers up to the
 * end position given by the object header: field 2 is the key handle, 3 the client data string, 4
 * the signature bytes and 5 the application bytes, while other ids are skipped. Fields not present
 * in the parcel stay null.
 */
package fido.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.fido.u2f.api.common.SignResponseData;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class SignResponseDataCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        byte[] keyHandle = null;
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String clientData = null;
        byte[] application = null;
        byte[] signatureData = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    keyHandle = SafeParcelReader.createByteArray(parcel, header);
                    break;
                case 3:
                    clientData = SafeParcelReader.createString(parcel, header);
                    break;
                case 4:
                    signatureData = SafeParcelReader.createByteArray(parcel, header);
                    break;
                case 5:
                    application = SafeParcelReader.createByteArray(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        // The constructor takes key handle, client data, signature, then application, which is not
        // the order the locals are declared above.
        return new SignResponseData(keyHandle, clientData, signatureData, application);
    }

    @Override
    public final Object[] newArray(int size) {
        return new SignResponseData[size];
    }
}
