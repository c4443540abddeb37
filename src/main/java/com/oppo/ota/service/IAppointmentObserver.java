package com.oppo.ota.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract of an appointment observer handed to OTAService. It declares no calls; the
 * service only keeps the reference.
 */
public interface IAppointmentObserver extends IInterface {

    public static abstract class Stub extends Binder implements IAppointmentObserver {

        private static class Proxy implements IAppointmentObserver {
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
        }

        public Stub() {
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
                default:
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
     * No-op implementation with no binder behind it.
     */
    public static class Default implements IAppointmentObserver {
        public IBinder asBinder() {
            return null;
        }
    }

    static final String DESCRIPTOR = "com.oppo.ota.service.IAppointmentObserver";
}
