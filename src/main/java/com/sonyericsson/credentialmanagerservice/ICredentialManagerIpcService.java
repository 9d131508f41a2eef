/*
 * Defines a Binder IPC contract with one call, getCredential, which returns an int result code and
 * fills a caller-supplied String array. Stub is the service side: it answers the descriptor query
 * and turns a getCredential transaction into a call on the implementation. Proxy is the client
 * side: it writes the arguments in the same order, sends the transaction and reads back the result
 * and the array. asInterface chooses between a same-process object, which is called directly, and
 * a Proxy over a remote binder.
 */
package com.sonyericsson.credentialmanagerservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Interface for the credential management service.
 */
public interface ICredentialManagerIpcService extends IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements ICredentialManagerIpcService {

        private static final String DESCRIPTOR = "com.sonyericsson.credentialmanagerservice.ICredentialManagerIpcService";
        /**
         * Stub.onTransact and Proxy.getCredential must use the same code; this is the first code
         * available to user calls.
         */
        static final int TRANSACTION_getCredential = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        /** Construct the stub and attach it to the interface. */
        public Stub()
        {
            // Registering the descriptor lets queryLocalInterface on this binder return the object
            // itself, which asInterface uses to skip the proxy inside one process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an ICredentialManagerIpcService
         * interface, generating a proxy if needed.
         */
        public static ICredentialManagerIpcService asInterface(final IBinder obj) {
            // A null binder yields null rather than a proxy.
            ICredentialManagerIpcService retVal = null;
            if (obj != null) {
                final IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                // A binder living in this process that implements the interface is returned as is,
                // so calls are plain method calls; any other binder is wrapped, and each call is
                // marshalled.
                if ((iin != null) && (iin instanceof ICredentialManagerIpcService)) {
                    retVal = (ICredentialManagerIpcService) iin;
                } else {
                    retVal = new Proxy(obj);
                }
            }
            return retVal;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags)
                throws RemoteException {
            boolean retVal;
            switch (code) {
                // INTERFACE_TRANSACTION is the framework's descriptor query; replying with
                // DESCRIPTOR lets a client check which interface it reached.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    retVal = true;
                break;
                case TRANSACTION_getCredential:
                    // Rejects a parcel whose interface token, written by
                    // Proxy.writeInterfaceToken, does not match DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    final String _arg0 = data.readString();
                    // Only the array length crosses the call, not its contents, and -1 stands for
                    // a null array; for a length of 2 the implementation gets a fresh array of two
                    // null entries to fill in.
                    final int _arg1_length = data.readInt();
                    final String[] _arg1;

                    if (_arg1_length < 0) {
                        _arg1 = null;
                    } else {
                        _arg1 = new String[_arg1_length];
                    }
                    final int _result = getCredential(_arg0, _arg1);
                    // The reply order is fixed as exception header, result int, then the filled
                    // array, and Proxy reads in exactly that order.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    reply.writeStringArray(_arg1);
                    retVal = true;
                break;
                default:
                    // Unrecognised codes fall back to Binder's default handling.
                    retVal = super.onTransact(code, data, reply, flags);
                break;
            }
            return retVal;
        }

        private static class Proxy implements ICredentialManagerIpcService {
            private IBinder mRemote;

            Proxy(final IBinder remote)
            {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public int getCredential(final String credentialId, final String[] credential) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(credentialId);
                    // Mirrors the Stub's length convention: -1 for a null array, otherwise only
                    // the length, so the service can allocate an array of the same size.
                    if (credential == null) {
                        _data.writeInt(-1);
                    } else {
                        _data.writeInt(credential.length);
                    }
                    // Flags of 0 make this a blocking two-way call that waits for the reply.
                    mRemote.transact(Stub.TRANSACTION_getCredential, _data, _reply, 0);
                    // Throws here if the reply carries an exception instead of a normal header,
                    // before the result is read.
                    _reply.readException();
                    _result = _reply.readInt();
                    // The returned strings are copied into the caller's own array, which is how
                    // the out parameter reaches the caller; readStringArray expects that array to
                    // match the length in the reply.
                    _reply.readStringArray(credential);
                } finally {
                    // Both parcels go back to the pool even when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }

    /**
     * Get the value of the credential identified by <i>credentialId</i>. If
     * present, the value will be stored in the <i>credential</i> parameter.
     *
     * @param credentialId The identifier of the credential to get the value
     *            for.
     * @param credential Out parameter. When call returns with success, this
     *            parameter will contain the value of the credential.
     * @return The result code of the call.
     * @throws RemoteException
     */
    public int getCredential(String credentialId, String[] credential) throws RemoteException;
}
