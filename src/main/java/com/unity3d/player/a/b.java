package com.unity3d.player.a;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

/** The listener that the licensing service answers (binder interface ILicenseResultListener). */
abstract class b extends Binder {
    static final String DESCRIPTOR = "com.android.vending.licensing.ILicenseResultListener";

    b() {
        // Registers the descriptor that the interface token is checked against below.
        attachInterface(null, DESCRIPTOR);
    }

    /** Takes the service's answer: its response code, the signed data and their signature. */
    abstract void a(int responseCode, String signedData, String signature);

    @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Only the first transaction carries an answer; the rest go to Binder.
        if (code != FIRST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
        }
        // The token must match, or enforceInterface throws. The fields are read in the order the
        // service writes them: int, string, string.
        data.enforceInterface(DESCRIPTOR);
        a(data.readInt(), data.readString(), data.readString());
        return true;
    }
}
