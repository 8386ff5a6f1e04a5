/*
 * Defines a two-method Binder interface for passing log text and template results between
 * processes, with the stub and proxy that carry those calls. A client turns an IBinder into this
 * interface with Stub.asInterface. In the same process it gets the service object itself;
 * otherwise it gets a Proxy that writes the arguments into a Parcel and calls transact with a
 * method code. On the receiving side, Stub.onTransact checks the interface token, reads the
 * arguments back in the same order and calls the service's method. Both sides must agree on the
 * descriptor, the codes and the field order.
 */
package hk.raldetec.cwrs.bio.integration.log;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBioService extends IInterface {

    /**
     * Carried as TRANSACTION_resultLog; through the proxy, the caller blocks until the other side
     * replies.
     */
    void resultLog(String logDetail) throws RemoteException;

    /**
     * The arguments travel as string, string, int in this order, so the proxy and the stub must
     * stay in step.
     */
    void writeTemplate(String sessionId, String template, int result) throws RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IBioService  {
        /**
         * The proxy writes this as the interface token and onTransact checks it with
         * enforceInterface, so both ends need the same value.
         */
        private static final String DESCRIPTOR = "hk.raldetec.cwrs.bio.integration.log.IBioService";
        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            // Lets queryLocalInterface return this object to callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an hk.raldetec.cwrs.bio.integration.log.IBioService interface,
         * generating a proxy if needed.
         */
        public static IBioService asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A non-null result means the binder lives in this process, so calls go straight to
            // the object without parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IBioService))) {
                return ((IBioService) iin);
            }
            return new Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean interceptcompleted = false;
            switch (code) {
                // Answers the system's query for the interface descriptor.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    interceptcompleted = true;
                    break;
                }
                case TRANSACTION_resultLog: {
                    // Throws if the caller's token differs from DESCRIPTOR, before any argument is
                    // read.
                    data.enforceInterface(DESCRIPTOR);
                    String detail = data.readString();
                    this.resultLog(detail);
                    reply.writeNoException();
                    interceptcompleted= true;
                    break;
                }
                case TRANSACTION_writeTemplate: {
                    data.enforceInterface(DESCRIPTOR);
                    // Read order matches the proxy's writes: session id, template, result.
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    int _arg2 = data.readInt();
                    this.writeTemplate(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    interceptcompleted= true;
                    break;
                }
                default:
                    break;
            }

            // Codes not handled above go to Binder's default handling.
            if(!interceptcompleted){
                interceptcompleted = super.onTransact(code, data, reply, flags);
            }
            return interceptcompleted;
        }

        private static class Proxy implements IBioService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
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
            public void resultLog(String logDetail) throws RemoteException {
                // Parcels come from a pool and are returned in finally, even when transact throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(logDetail);
                    // Flag 0 makes the call synchronous, so it waits for the other side's reply.
                    mRemote.transact(Stub.TRANSACTION_resultLog, _data, _reply, 0);
                    // Rethrows an exception that the remote side wrote into the reply; after
                    // writeNoException it returns normally.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void writeTemplate(String sessionId, String template, int result) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(sessionId);
                    _data.writeString(template);
                    _data.writeInt(result);
                    mRemote.transact(Stub.TRANSACTION_writeTemplate, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
        /**
         * Codes start at FIRST_CALL_TRANSACTION, and both ends must use the same numbers for each
         * method.
         */
        static final int TRANSACTION_resultLog = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_writeTemplate = (IBinder.FIRST_CALL_TRANSACTION + 1);
    }
   
}
