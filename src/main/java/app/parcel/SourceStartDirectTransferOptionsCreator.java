/*
 * Rebuilds SourceStartDirectTransferOptions from a SafeParcel-encoded Parcel, reading fields by id
 * until the object's recorded end. Field 1 is an int, fields 2 and 4 are booleans, field 3 is a
 * typed list of Accounts and field 5 is a string. Unknown ids are skipped. Absent fields keep
 * their defaults: 0, false or null.
 */
package app.parcel;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.fido.sourcedevice.SourceStartDirectTransferOptions;

import java.util.ArrayList;

/** Parcelable Creator for {@link SourceStartDirectTransferOptions}. */
public final class SourceStartDirectTransferOptionsCreator
    implements Parcelable.Creator<SourceStartDirectTransferOptions> {
  @Override
  public SourceStartDirectTransferOptions createFromParcel(Parcel in) {
    int safeParcelSize = SafeParcelReader.validateObjectHeader(in);
    int version = 0;
    boolean prioritizeQuality = false;
    ArrayList<Account> accounts = null;
    boolean showHints = false;
    String priority = null;

    // safeParcelSize holds the object's end offset in the parcel, not a length, so fields are read
    // until dataPosition reaches it.
    while (in.dataPosition() < safeParcelSize) {
      int safeParcelHeader = SafeParcelReader.readHeader(in);
      switch (SafeParcelReader.getFieldId(safeParcelHeader)) {
        case 1:
          version = SafeParcelReader.readInt(in, safeParcelHeader);
          break;
        case 2:
          prioritizeQuality = SafeParcelReader.readBoolean(in, safeParcelHeader);
          break;
        case 3:
          accounts = SafeParcelReader.createTypedList(in, safeParcelHeader, Account.CREATOR);
          break;
        case 4:
          showHints = SafeParcelReader.readBoolean(in, safeParcelHeader);
          break;
        case 5:
          priority = SafeParcelReader.createString(in, safeParcelHeader);
          break;
        default:
          SafeParcelReader.skipUnknownField(in, safeParcelHeader);
          break;
      }
    }

    // Fails when reading did not end exactly at the object's end offset.
    SafeParcelReader.ensureAtEnd(in, safeParcelSize);
    return new SourceStartDirectTransferOptions(
        version, prioritizeQuality, accounts, showHints, priority);
  }

  @Override
  public SourceStartDirectTransferOptions[] newArray(int size) {
    return new SourceStartDirectTransferOptions[size];
  }
}
