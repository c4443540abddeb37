/*
 * Carries one string result across processes to an observer object. A Proxy writes the descriptor
 * token and the string into a Parcel and sends transaction 1. The receiving Stub checks the token,
 * reads the string back and calls the appointmentResult its subclass implements.
 * IOTAUICtrl.registerAppointmentObserver is the call that carries such an observer's binder to the
 * other side.
 */
package com.oppo.ota.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract of an appointment observer handed to OTAService. It receives the result of
 * startQueryAppointment.
 */
public interface IAppointmentObserver extends IInterface {

    public static abstract class Stub extends Binder implements IAppointmentObserver {
        /**
         * Both Proxy.appointmentResult and onTransact use this code, so the two processes must
         * agree on it. 1 equals IBinder.FIRST_CALL_TRANSACTION, the lowest code open to user
         * calls.
         */
        static final int TRANSACTION_appointmentResult = 1;

        private static class Proxy implements IAppointmentObserver {
            /**
             * Static, so one fallback serves every Proxy of this interface in the process. It is
             * used only when transact reports that the code was not handled.
             */
            public static IAppointmentObserver sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder obj) {
                this.mRemote = obj;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return IAppointmentObserver.DESCRIPTOR;
            }

            public void appointmentResult(String result) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IAppointmentObserver.DESCRIPTOR);
                    _data.writeString(result);
                    // Flags 0 makes this a blocking two-way call. When the remote side handled it,
                    // or no fallback is set, readException rethrows here any exception recorded in
                    // the reply. Otherwise the same string is passed to the local default.
                    if (this.mRemote.transact(Stub.TRANSACTION_appointmentResult, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().appointmentResult(result);
                    }
                } finally {
                    // Recycling happens in finally, so the pooled parcels are returned even when
                    // transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public Stub() {
            // Registering this object under the descriptor lets queryLocalInterface in asInterface
            // find it, so same-process callers skip the Proxy.
            attachInterface(this, IAppointmentObserver.DESCRIPTOR);
        }

        /**
         * A null binder yields null. A same-process object is returned directly, and anything else
         * is wrapped in a Proxy.
         */
        public static IAppointmentObserver asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(IAppointmentObserver.DESCRIPTOR);
            if (iin == null || !(iin instanceof IAppointmentObserver)) {
                return new Proxy(obj);
            }
            return (IAppointmentObserver) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(IAppointmentObserver.DESCRIPTOR);
                    return true;
                case TRANSACTION_appointmentResult: {
                    // Throws SecurityException unless the parcel starts with the token the Proxy
                    // wrote, so no string is read from a parcel meant for another interface.
                    data.enforceInterface(IAppointmentObserver.DESCRIPTOR);
                    appointmentResult(data.readString());
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Binder answers its own system codes and returns false for the rest. That
                    // false is what makes a calling Proxy try its default.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Any call after a default has been set throws. Null is refused with false while nothing is
         * set.
         */
        public static boolean setDefaultImpl(IAppointmentObserver impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl == null) {
                return false;
            } else {
                Proxy.sDefaultImpl = impl;
                return true;
            }
        }

        public static IAppointmentObserver getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * The server's appointment status ("result" of the Appointment reply), or null when the query
     * failed.
     */
    void appointmentResult(String result) throws RemoteException;

    /**
     * No-op implementation with no binder behind it.
     */
    public static class Default implements IAppointmentObserver {
        public void appointmentResult(String result) throws RemoteException {
        }

        public IBinder asBinder() {
            return null;
        }
    }

    static final String DESCRIPTOR = "com.oppo.ota.service.IAppointmentObserver";
}
