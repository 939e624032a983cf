package com.unity3d.player.a;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/** The licensing service (binder interface ILicensingService) as this side calls it. */
class c {
    static final String DESCRIPTOR = "com.android.vending.licensing.ILicensingService";

    private final IBinder remote;

    c(IBinder remote) {
        this.remote = remote;
    }

    /** Asks the service to check the package's licence; it answers the listener. */
    void a(long nonce, String packageName, b listener) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            // The token comes first, then the nonce, the package and the listener, in the order
            // the service reads them.
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeLong(nonce);
            data.writeString(packageName);
            data.writeStrongBinder(listener);
            // The call is one-way: it returns at once with no reply, and the answer arrives later
            // on the listener.
            remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            // The parcel is recycled even when transact throws.
            data.recycle();
        }
    }
}
