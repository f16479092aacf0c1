/*
 * Server-side base for a binder interface: it registers itself as the local implementation for its
 * descriptor, checks incoming calls and hands them to the subclass's dispatchTransact.
 */
package app.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RemoteInterfaceStub extends Binder implements IInterface
{
    protected RemoteInterfaceStub(String descriptor)
    {
        attachInterface(this, descriptor);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data,
                                    Parcel reply, int flags) throws RemoteException
    {
        // System codes above LAST_CALL_TRANSACTION go to Binder first, and unhandled ones still
        // reach dispatchTransact. Application codes must carry the matching interface token, or
        // enforceInterface throws.
        if (code > IBinder.LAST_CALL_TRANSACTION)
        {
            if (super.onTransact(code, data, reply, flags))
            {
                return true;
            }
        }
        else
        {
            data.enforceInterface(getInterfaceDescriptor());
        }

        return dispatchTransact(code, data, reply, flags);
    }

    protected abstract boolean dispatchTransact(int code, Parcel data,
                                                Parcel reply, int flags);
}
