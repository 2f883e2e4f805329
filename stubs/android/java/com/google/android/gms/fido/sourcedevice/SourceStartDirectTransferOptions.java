// Stand-in for com.google.android.gms.fido.sourcedevice.SourceStartDirectTransferOptions
// (play-services-fido), which no play-services-fido that downloads here serves: only the
// constructor that app.parcel.SourceStartDirectTransferOptionsCreator calls, keeping its values.
package com.google.android.gms.fido.sourcedevice;

import android.accounts.Account;

import java.util.List;

public class SourceStartDirectTransferOptions {
    public final int version;
    public final boolean prioritizeQuality;
    public final List<Account> accounts;
    public final boolean showHints;
    public final String priority;

    public SourceStartDirectTransferOptions(
            int version, boolean prioritizeQuality, List<Account> accounts, boolean showHints, String priority) {
        this.version = version;
        this.prioritizeQuality = prioritizeQuality;
        this.accounts = accounts;
        this.showHints = showHints;
        this.priority = priority;
    }
}
