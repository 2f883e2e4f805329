// Stand-in for com.google.android.gms.fido.sourcedevice.SourceDirectTransferResult (play-services-fido),
// which no play-services-fido that downloads here serves: only the constructor that
// app.parcel.SourceDirectTransferResultCreator calls, keeping its values.
package com.google.android.gms.fido.sourcedevice;

import com.google.android.gms.common.api.Status;

public class SourceDirectTransferResult {
    public final Status status;
    public final int statusCode;

    public SourceDirectTransferResult(Status status, int statusCode) {
        this.status = status;
        this.statusCode = statusCode;
    }
}
