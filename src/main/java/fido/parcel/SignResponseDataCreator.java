package fido.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.fido.u2f.api.common.SignResponseData;

import d1.a_2;

/**
 * Parcel reader for SignResponseData: field 2 is the key handle, 3 the client data, 4 the
 * signature data, 5 the application.
 */
public final class SignResponseDataCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        byte[] keyHandle = null;
        int end = a_2.M(parcel);
        String clientData = null;
        byte[] application = null;
        byte[] signatureData = null;
        while (parcel.dataPosition() < end) {
            int header = a_2.C(parcel);
            switch (a_2.u(header)) {
                case 2:
                    keyHandle = a_2.g(parcel, header);
                    break;
                case 3:
                    clientData = a_2.o(parcel, header);
                    break;
                case 4:
                    signatureData = a_2.g(parcel, header);
                    break;
                case 5:
                    application = a_2.g(parcel, header);
                    break;
                default:
                    a_2.L(parcel, header);
                    break;
            }
        }
        a_2.t(parcel, end);
        // Field 4 goes in as the third argument and field 5 last; any field absent from the parcel
        // arrives as null.
        return new SignResponseData(keyHandle, clientData, signatureData, application);
    }

    @Override
    public final Object[] newArray(int i) {
        return new SignResponseData[i];
    }
}
