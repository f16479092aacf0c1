/*
 * Runs an in-process round trip through the Binder base classes. Caller, a proxy subclass, writes
 * one string into a request parcel and sends it two-way or one-way to a RecordingStub, which it
 * receives as its IBinder. The stub records each arrival as code, string and flags. For a two-way
 * call it writes either no exception or a chosen one into the reply, and the proxy turns that back
 * into a thrown exception. A proxy with a different descriptor must be refused with a
 * SecurityException before the stub records anything.
 */
package app.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Binder interface base, in process: a proxy subclass calls a stub subclass.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteInterfaceTest
{
    private static final String DESCRIPTOR = "app.remote.RemoteInterfaceTest";

    /** Records each call as "code data flags"; writes toThrow, if set, into the reply. */
    private static class RecordingStub extends RemoteInterfaceStub
    {
        final List<String> calls = new ArrayList<>();
        RuntimeException toThrow;

        RecordingStub()
        {
            super(DESCRIPTOR);
        }

        @Override
        protected boolean dispatchTransact(int code, Parcel data, Parcel reply, int flags)
        {
            // The test expects this to read the value Caller wrote, so data must reach
            // dispatchTransact already past whatever createRequestParcel put before that value.
            calls.add(code + " " + data.readString() + " " + flags);
            // A one-way call may come without a reply parcel, so the reply is written only when
            // one is present.
            if (reply != null)
            {
                if (toThrow != null)
                {
                    reply.writeException(toThrow);
                }
                else
                {
                    reply.writeNoException();
                }
            }
            return true;
        }
    }

    private static class Caller extends RemoteInterfaceProxy
    {
        Caller(IBinder binder, String descriptor)
        {
            super(binder, descriptor);
        }

        void call(int code, String value, boolean oneway) throws RemoteException
        {
            Parcel input = createRequestParcel();
            input.writeString(value);
            if (oneway)
            {
                transactOneway(code, input);
            }
            else
            {
                transact(code, input);
            }
        }
    }

    /**
     * JUnit builds a new test instance for each test, so every test starts with an empty calls
     * list and toThrow unset.
     */
    private final RecordingStub stub = new RecordingStub();

    @Test
    public void twoWayCallReachesStubAndRethrowsItsException() throws RemoteException
    {
        Caller caller = new Caller(stub, DESCRIPTOR);
        caller.call(3, "first", false);
        assertEquals(Collections.singletonList("3 first 0"), stub.calls);

        stub.toThrow = new IllegalStateException("refused by stub");
        // The exception written into the reply comes back with the same type and message, and the
        // stub still records the call as its second entry.
        IllegalStateException thrown = assertThrows(IllegalStateException.class, () -> caller.call(4, "second", false));
        assertEquals("refused by stub", thrown.getMessage());
        assertEquals("4 second 0", stub.calls.get(1));
    }

    @Test
    public void onewayCallKeepsItsOwnCodeAndFlag() throws RemoteException
    {
        new Caller(stub, DESCRIPTOR).call(7, "note", true);
        // For a one-way call the recorded flags are exactly FLAG_ONEWAY, and code 7 passes through
        // unchanged.
        assertEquals(Collections.singletonList("7 note " + IBinder.FLAG_ONEWAY), stub.calls);
    }

    @Test
    public void otherDescriptorIsRefused()
    {
        Caller stranger = new Caller(stub, "app.remote.Other");
        // The mismatch has to stop the call before dispatchTransact, which the empty calls list
        // then confirms.
        assertThrows(SecurityException.class, () -> stranger.call(3, "first", false));
        assertTrue(stub.calls.isEmpty());
    }
}
