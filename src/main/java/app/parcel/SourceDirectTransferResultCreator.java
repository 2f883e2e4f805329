/*
 * Rebuilds a SourceDirectTransferResult from a SafeParcel-encoded Parcel. After checking the
 * object header, it reads field headers until the object's end, taking field 1 as a wrapped Status
 * and field 2 as an int. Unknown field ids are skipped. A field that never appears keeps its
 * default of null or 0.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.fido.sourcedevice.SourceDirectTransferResult;

/** Parcelable Creator for {@link SourceDirectTransferResult}. */
public final class SourceDirectTransferResultCreator
    implements Parcelable.Creator<SourceDirectTransferResult> {
  @Override
  public SourceDirectTransferResult createFromParcel(Parcel in) {
    // The value returned is the absolute end position of the object in the parcel, which is why
    // the loop compares it with dataPosition.
    int safeParcelSize = SafeParcelReader.validateObjectHeader(in);
    int status = 0;
    Status wrappedStatus = null;

    while (in.dataPosition() < safeParcelSize) {
      int safeParcelHeader = SafeParcelReader.readHeader(in);
      switch (SafeParcelReader.getFieldId(safeParcelHeader)) {
        case 1:
          wrappedStatus = SafeParcelReader.createParcelable(in, safeParcelHeader, Status.CREATOR);
          break;
        case 2:
          status = SafeParcelReader.readInt(in, safeParcelHeader);
          break;
        default:
          SafeParcelReader.skipUnknownField(in, safeParcelHeader);
          break;
      }
    }

    // Reading must stop exactly at that end position; otherwise SafeParcelReader raises an error
    // instead of returning a partly read object.
    SafeParcelReader.ensureAtEnd(in, safeParcelSize);
    return new SourceDirectTransferResult(wrappedStatus, status);
  }

  @Override
  public SourceDirectTransferResult[] newArray(int size) {
    return new SourceDirectTransferResult[size];
  }
}
