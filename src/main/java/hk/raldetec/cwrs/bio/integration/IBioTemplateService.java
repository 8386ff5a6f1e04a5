/*
 * Declares three calls made across processes, and a Binder base class that turns each incoming
 * transaction into one of them. onTransact checks the interface token, reads the arguments from
 * the Parcel in declaration order, and calls the abstract method a subclass supplies. It then
 * writes a no-exception marker followed by the result. A caller must write the token and arguments
 * in that same order and read the reply the same way.
 */
package hk.raldetec.cwrs.bio.integration;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The interface that the card-reader app binds and calls across processes.
 */
public interface IBioTemplateService extends IInterface {

    int setTemplateMode(int templateMode) throws RemoteException;

    String verifyTemplate(String sessionId, String CWRNo, String template, String writeDate, String writerId, String SerialNo, String greenCardExpire) throws RemoteException;

    String requestTemplate(String sessionId) throws RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IBioTemplateService {
        /**
         * Caller and receiver must use this exact token; enforceInterface throws SecurityException
         * when the written token differs.
         */
        public static final String DESCRIPTOR = "hk.raldetec.cwrs.bio.integration.IBioTemplateService";

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface hand this object straight to
            // callers in the same process, without Parcel marshalling.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // The platform's interface-name query carries no token, so it is answered without
                // enforceInterface.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_setTemplateMode: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = this.setTemplateMode(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_verifyTemplate: {
                    data.enforceInterface(DESCRIPTOR);
                    // Parcel strings carry no names, so these reads must follow the parameter
                    // order of verifyTemplate; a swapped pair would be passed on silently.
                    String sessionId = data.readString();
                    String CWRNo = data.readString();
                    String template = data.readString();
                    String writeDate = data.readString();
                    String writerId = data.readString();
                    String SerialNo = data.readString();
                    String greenCardExpire = data.readString();
                    String result = this.verifyTemplate(sessionId, CWRNo, template, writeDate, writerId, SerialNo, greenCardExpire);
                    // The marker goes first because the caller runs readException before it reads
                    // the value.
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_requestTemplate: {
                    data.enforceInterface(DESCRIPTOR);
                    String result = this.requestTemplate(data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                default:
                    // Binder handles its own system codes and returns false for any other code.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * These numbers must match the caller's; reordering them would route a call to the wrong
         * method.
         */
        public static final int TRANSACTION_setTemplateMode = (IBinder.FIRST_CALL_TRANSACTION + 0);
        public static final int TRANSACTION_verifyTemplate = (IBinder.FIRST_CALL_TRANSACTION + 1);
        public static final int TRANSACTION_requestTemplate = (IBinder.FIRST_CALL_TRANSACTION + 2);
    }
}
