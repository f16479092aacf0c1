/*
 * Client-side base for a binder interface. Subclasses build a request with createRequestParcel,
 * which writes the descriptor first, then send it with transact or transactOneway. Both send
 * methods recycle the request parcel, so it must not be reused after the call.
 */
package app.remote;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RemoteInterfaceProxy implements IInterface
{
    private final IBinder binder;
    private final String descriptor;

    protected RemoteInterfaceProxy(IBinder binder, String desc)
    {
        this.binder = binder;
        this.descriptor = desc;
    }

    @Override
    public final IBinder asBinder()
    {
        return binder;
    }

    protected final Parcel createRequestParcel()
    {
        Parcel input = Parcel.obtain();
        input.writeInterfaceToken(descriptor);
        return input;
    }

    /**
     * Blocks for the reply, and readException rethrows any exception the remote side reported. The
     * reply is recycled before returning, so this fits calls whose only result is success or
     * failure.
     */
    protected final void transact(int code, Parcel input) throws RemoteException
    {
        Parcel output = Parcel.obtain();

        try
        {
            binder.transact(code, input, output, 0);
            output.readException();
        }
        finally
        {
            input.recycle();
            output.recycle();
        }
    }

    protected final void transactOneway(int code, Parcel input)
    {
        try
        {
            binder.transact(code, input, null, IBinder.FLAG_ONEWAY);
        }
        catch (RemoteException e)
        {
            // rethrown unchecked, as this method declares no checked exceptions
            throw sneakyThrow(e);
        }
        finally
        {
            input.recycle();
        }
    }

    /**
     * The unchecked cast to T lets a checked exception escape without a throws clause. It always
     * throws; the return type only lets callers write throw sneakyThrow(e).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
