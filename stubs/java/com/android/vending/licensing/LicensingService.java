package com.android.vending.licensing;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

/**
 * Stand-in for the app store's licensing service, not the service itself: a binder that takes
 * the service's licence check and answers every one "not licensed", signing nothing. It always
 * refuses.
 */
public class LicensingService extends Binder {
    private static final int NOT_LICENSED = 0x1;

    @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != FIRST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface("com.android.vending.licensing.ILicensingService");
        long nonce = data.readLong();
        String packageName = data.readString();
        IBinder listener = data.readStrongBinder();
        Log.i("LicensingService", "check for " + packageName + " (nonce " + nonce + "): not licensed");
        Parcel answer = Parcel.obtain();
        try {
            answer.writeInterfaceToken("com.android.vending.licensing.ILicenseResultListener");
            answer.writeInt(NOT_LICENSED);
            answer.writeString(null);
            answer.writeString(null);
            listener.transact(FIRST_CALL_TRANSACTION, answer, null, FLAG_ONEWAY);
        } finally {
            answer.recycle();
        }
        return true;
    }
}
