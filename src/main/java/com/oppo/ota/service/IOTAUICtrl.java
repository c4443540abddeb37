/*
 * Lets a client drive the update service over Binder: starting update and appointment queries,
 * controlling a download, starting install or an A/B update, reading SIM network facts, and
 * registering the IStatusObserver and IAppointmentObserver callbacks. A client turns the service's
 * IBinder into an IOTAUICtrl with Stub.asInterface. Each Proxy method writes the descriptor token
 * and its arguments into a Parcel and sends them under its own transaction code. The service's
 * Stub.onTransact checks the token, reads the arguments in the same order and calls the matching
 * abstract method. Return values come back as writeNoException followed by an int, and observers
 * travel as binders that the receiving side wraps again with their own asInterface.
 */
package com.oppo.ota.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract through which the UI drives OTAService: query, download, install and A/B update
 * control, and registration of the status observer. Every call is a two-way transaction.
 */
public interface IOTAUICtrl extends IInterface {

    public static abstract class Stub extends Binder implements IOTAUICtrl {
        /**
         * Codes 1 to 18 bind each method to a fixed number that both Proxy and onTransact use. A
         * client in another process built with a different numbering would reach the wrong method,
         * so a new call takes a new number rather than shifting these.
         */
        static final int TRANSACTION_startQueryUpdate = 1;
        static final int TRANSACTION_startQueryAppointment = 2;
        static final int TRANSACTION_startDownload = 3;
        static final int TRANSACTION_pauseDownload = 4;
        static final int TRANSACTION_resumeDownload = 5;
        static final int TRANSACTION_restartDownload = 6;
        static final int TRANSACTION_cancelDownload = 7;
        static final int TRANSACTION_unRegisterUpdateObserver = 8;
        static final int TRANSACTION_registerUpdateObserver = 9;
        static final int TRANSACTION_startInstall = 10;
        static final int TRANSACTION_getMainSimNetworkClass = 11;
        static final int TRANSACTION_isMainSimRoaming = 12;
        static final int TRANSACTION_startABUpdate = 13;
        static final int TRANSACTION_rebootToSwitchSlot = 14;
        static final int TRANSACTION_checkLocalFile = 15;
        static final int TRANSACTION_cancelNotification = 16;
        static final int TRANSACTION_unRegisterAppointmentObserver = 17;
        static final int TRANSACTION_registerAppointmentObserver = 18;

        private static class Proxy implements IOTAUICtrl {
            /**
             * This fallback is shared by every IOTAUICtrl Proxy in the process and is written once
             * through Stub.setDefaultImpl. A method falls back to it only when transact returns
             * false.
             */
            public static IOTAUICtrl sDefaultImpl;
            private IBinder mRemote;

            /**
             * Keeps the raw remote binder. asBinder hands it back, so this proxy can itself be
             * written into another parcel as a strong binder.
             */
            Proxy(IBinder obj) {
                this.mRemote = obj;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return IOTAUICtrl.DESCRIPTOR;
            }

            public void startQueryUpdate() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IOTAUICtrl.DESCRIPTOR);
                    // Flags 0 blocks until the service returns. When transact succeeds, or no
                    // default is set, readException rethrows any exception the service side put in
                    // the reply. When the service did not handle the code and a default exists,
                    // the call is repeated on the default instead.
                    if (this.mRemote.transact(Stub.TRANSACTION_startQueryUpdate, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().startQueryUpdate();
                    }
                } finally {
                    // Both pooled parcels are recycled in finally, so they are released even when
                    // transact or readException throws. Neither may be touched afterwards.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void startQueryAppointment() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IOTAUICtrl.DESCRIPTOR);
                    if (this.mRemote.transact(Stub.TRANSACTION_startQueryAppointment, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().startQueryAppointment();
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void startDownload(int supportMobile) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IOTAUICtrl.DESCRIPTOR);
                    // supportMobile is sent as a plain int and read back with readInt, so the
                    // value arrives unchanged. What each number means is left to the service
                    // implementation.
                    _data.writeInt(supportMobile);
                    if (this.mRemote.transact(Stub.TRANSACTION_startDownload, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().startDownload(supportMobile);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void pauseDownload() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IOTAUICtrl.DESCRIPTOR);
                    if (this.mRemote.transact(Stub.TRANSACTION_pauseDownload, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().pauseDownload();
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void resumeDownload(int supportMobile) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IOTAUICtrl.DESCRIPTOR);
                    // Same layout as startDownload: the token, then supportMobile. resumeDownload
                    // and restartDownload differ from it only by transaction code.
                    _data.writeInt(supportMobile);
                    if (this.mRemote.transact(Stub.TRANSACTION_resumeDownload, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().resumeDownload(supportMobile);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void restartDownload(int supportMobile) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IOTAUICtrl.DESCRIPTOR);
                    _data.writeInt(supportMobile);
                    if (this.mRemote.transact(Stub.TRANSACTION_restartDownload, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().restartDownload(supportMobile);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void cancelDownload() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IOTAUICtrl.DESCRIPTOR);
                    if (this.mRemote.transact(Stub.TRANSACTION_cancelDownload, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().cancelDownload();
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The request holds only the token; no observer binder is sent with an unregister.
             */
            public void unRegisterUpdateObserver() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IOTAUICtrl.DESCRIPTOR);
                    if (this.mRemote.transact(Stub.TRANSACTION_unRegisterUpdateObserver, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().unRegisterUpdateObserver();
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean registerUpdateObserver(IStatusObserver ob) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(IOTAUICtrl.DESCRIPTOR);
                    // A null observer is written as a null binder, and so is one whose asBinder
                    // returns null, such as Default. The service's asInterface then turns either
                    // back into null.
                    _data.writeStrongBinder(ob != null ? ob.asBinder() : null);
                    if (this.mRemote.transact(Stub.TRANSACTION_registerUpdateObserver, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        // The service writes the boolean as 1 or 0 after the no-exception marker,
                        // so the exception must be read first. Any nonzero int counts as true.
                        _result = (_reply.readInt() != 0);
                    } else {
                        _result = Stub.getDefaultImpl().registerUpdateObserver(ob);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                // _result is assigned on both branches before the finally, so this return runs
                // only when no exception escaped.
                return _result;
            }

            public void startInstall(boolean fromNotify) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IOTAUICtrl.DESCRIPTOR);
                    // fromNotify is sent as 1 or 0, and onTransact decodes it with != 0.
                    _data.writeInt(fromNotify ? 1 : 0);
                    if (this.mRemote.transact(Stub.TRANSACTION_startInstall, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().startInstall(fromNotify);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int getMainSimNetworkClass() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(IOTAUICtrl.DESCRIPTOR);
                    if (this.mRemote.transact(Stub.TRANSACTION_getMainSimNetworkClass, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        // The int is passed through untouched; Default answers 0 for the same
                        // call.
                        _result = _reply.readInt();
                    } else {
                        _result = Stub.getDefaultImpl().getMainSimNetworkClass();
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public boolean isMainSimRoaming() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(IOTAUICtrl.DESCRIPTOR);
                    if (this.mRemote.transact(Stub.TRANSACTION_isMainSimRoaming, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        // Decoded the same way as the result of registerUpdateObserver: a nonzero
                        // reply int means true.
                        _result = (_reply.readInt() != 0);
                    } else {
                        _result = Stub.getDefaultImpl().isMainSimRoaming();
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void startABUpdate() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IOTAUICtrl.DESCRIPTOR);
                    if (this.mRemote.transact(Stub.TRANSACTION_startABUpdate, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().startABUpdate();
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void rebootToSwitchSlot() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IOTAUICtrl.DESCRIPTOR);
                    if (this.mRemote.transact(Stub.TRANSACTION_rebootToSwitchSlot, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().rebootToSwitchSlot();
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void checkLocalFile(String path) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IOTAUICtrl.DESCRIPTOR);
                    // writeString accepts null, and readString on the service side returns it as
                    // null, so a null path crosses unchanged. cancelNotification sends its string
                    // the same way.
                    _data.writeString(path);
                    if (this.mRemote.transact(Stub.TRANSACTION_checkLocalFile, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().checkLocalFile(path);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void cancelNotification(String notify) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IOTAUICtrl.DESCRIPTOR);
                    _data.writeString(notify);
                    if (this.mRemote.transact(Stub.TRANSACTION_cancelNotification, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().cancelNotification(notify);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void unRegisterAppointmentObserver() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IOTAUICtrl.DESCRIPTOR);
                    if (this.mRemote.transact(Stub.TRANSACTION_unRegisterAppointmentObserver, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().unRegisterAppointmentObserver();
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean registerAppointmentObserver(IAppointmentObserver ob) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(IOTAUICtrl.DESCRIPTOR);
                    // Same null rule as registerUpdateObserver: a missing observer, or one with no
                    // binder, reaches the service as null.
                    _data.writeStrongBinder(ob != null ? ob.asBinder() : null);
                    if (this.mRemote.transact(Stub.TRANSACTION_registerAppointmentObserver, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        _result = (_reply.readInt() != 0);
                    } else {
                        _result = Stub.getDefaultImpl().registerAppointmentObserver(ob);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        public Stub() {
            // attachInterface records this object under the descriptor, so queryLocalInterface in
            // asInterface returns it directly and same-process calls skip parceling entirely.
            attachInterface(this, IOTAUICtrl.DESCRIPTOR);
        }

        /**
         * A null binder yields null. A same-process object is returned directly, and anything else
         * is wrapped in a Proxy.
         */
        public static IOTAUICtrl asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface is non-null only when the binder lives in this process and was
            // attached under this descriptor. The instanceof check still sends an object that does
            // not implement IOTAUICtrl through a Proxy.
            IInterface iin = obj.queryLocalInterface(IOTAUICtrl.DESCRIPTOR);
            if (iin == null || !(iin instanceof IOTAUICtrl)) {
                return new Proxy(obj);
            }
            return (IOTAUICtrl) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // INTERFACE_TRANSACTION is Binder's own descriptor query. It is answered without a
                // token check, so other processes can learn which interface this binder speaks.
                case INTERFACE_TRANSACTION:
                    reply.writeString(IOTAUICtrl.DESCRIPTOR);
                    return true;
                case TRANSACTION_startQueryUpdate: {
                    // enforceInterface throws SecurityException when the token differs from the
                    // descriptor. Every case runs it before reading any argument.
                    data.enforceInterface(IOTAUICtrl.DESCRIPTOR);
                    startQueryUpdate();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startQueryAppointment: {
                    data.enforceInterface(IOTAUICtrl.DESCRIPTOR);
                    startQueryAppointment();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startDownload: {
                    data.enforceInterface(IOTAUICtrl.DESCRIPTOR);
                    // Arguments are read in the order the Proxy wrote them, so adding a parameter
                    // means changing both sides together.
                    startDownload(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_pauseDownload: {
                    data.enforceInterface(IOTAUICtrl.DESCRIPTOR);
                    pauseDownload();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_resumeDownload: {
                    data.enforceInterface(IOTAUICtrl.DESCRIPTOR);
                    resumeDownload(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_restartDownload: {
                    data.enforceInterface(IOTAUICtrl.DESCRIPTOR);
                    restartDownload(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_cancelDownload: {
                    data.enforceInterface(IOTAUICtrl.DESCRIPTOR);
                    cancelDownload();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unRegisterUpdateObserver: {
                    data.enforceInterface(IOTAUICtrl.DESCRIPTOR);
                    unRegisterUpdateObserver();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerUpdateObserver: {
                    data.enforceInterface(IOTAUICtrl.DESCRIPTOR);
                    // IStatusObserver.Stub.asInterface wraps the incoming binder. It yields null
                    // for a null binder, the local object for a same-process observer, and a proxy
                    // otherwise.
                    boolean _result = registerUpdateObserver(IStatusObserver.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    // The exception marker is written before the result, so the Proxy's
                    // readException and readInt find them in that order.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_startInstall: {
                    data.enforceInterface(IOTAUICtrl.DESCRIPTOR);
                    // Any nonzero int becomes true, matching the 1 or 0 the Proxy writes.
                    startInstall((data.readInt() != 0));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getMainSimNetworkClass: {
                    data.enforceInterface(IOTAUICtrl.DESCRIPTOR);
                    int _result = getMainSimNetworkClass();
                    reply.writeNoException();
                    // The method's int goes back unchanged after the marker, where the Proxy's
                    // readInt picks it up.
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_isMainSimRoaming: {
                    data.enforceInterface(IOTAUICtrl.DESCRIPTOR);
                    boolean _result = isMainSimRoaming();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_startABUpdate: {
                    data.enforceInterface(IOTAUICtrl.DESCRIPTOR);
                    startABUpdate();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_rebootToSwitchSlot: {
                    data.enforceInterface(IOTAUICtrl.DESCRIPTOR);
                    rebootToSwitchSlot();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_checkLocalFile: {
                    data.enforceInterface(IOTAUICtrl.DESCRIPTOR);
                    // A null string from the client arrives here as null.
                    checkLocalFile(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_cancelNotification: {
                    data.enforceInterface(IOTAUICtrl.DESCRIPTOR);
                    cancelNotification(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unRegisterAppointmentObserver: {
                    data.enforceInterface(IOTAUICtrl.DESCRIPTOR);
                    unRegisterAppointmentObserver();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerAppointmentObserver: {
                    data.enforceInterface(IOTAUICtrl.DESCRIPTOR);
                    // Same unwrapping as for the status observer, through the appointment
                    // interface's asInterface.
                    boolean _result = registerAppointmentObserver(IAppointmentObserver.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                default:
                    // Codes outside 1 to 18 go to Binder, which handles its own system codes and
                    // returns false for the rest. A false here makes a calling Proxy fall back to
                    // its default, if one is set.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Any call after a default has been set throws. Null is refused with false while nothing is
         * set.
         */
        public static boolean setDefaultImpl(IOTAUICtrl impl) {
            // The default lives in the Proxy class, so only calls made through a Proxy consult it.
            // A same-process object returned directly by asInterface never does.
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl == null) {
                return false;
            } else {
                Proxy.sDefaultImpl = impl;
                return true;
            }
        }

        /**
         * Null until setDefaultImpl succeeds; each Proxy method checks it only after a transact
         * returns false.
         */
        public static IOTAUICtrl getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * Each abstract method below is what a Proxy sends and what a service Stub subclass
     * implements. A same-process caller gets that subclass directly from asInterface and calls it
     * without Binder.
     */
    void startQueryUpdate() throws RemoteException;

    void startQueryAppointment() throws RemoteException;

    void startDownload(int supportMobile) throws RemoteException;

    void pauseDownload() throws RemoteException;

    void resumeDownload(int supportMobile) throws RemoteException;

    void restartDownload(int supportMobile) throws RemoteException;

    void cancelDownload() throws RemoteException;

    void unRegisterUpdateObserver() throws RemoteException;

    /**
     * The boolean is the service's answer, sent back as an int; Default returns false.
     */
    boolean registerUpdateObserver(IStatusObserver ob) throws RemoteException;

    void startInstall(boolean fromNotify) throws RemoteException;

    int getMainSimNetworkClass() throws RemoteException;

    boolean isMainSimRoaming() throws RemoteException;

    void startABUpdate() throws RemoteException;

    void rebootToSwitchSlot() throws RemoteException;

    void checkLocalFile(String path) throws RemoteException;

    void cancelNotification(String notify) throws RemoteException;

    void unRegisterAppointmentObserver() throws RemoteException;

    boolean registerAppointmentObserver(IAppointmentObserver ob) throws RemoteException;

    /**
     * No-op implementation with no binder behind it.
     */
    public static class Default implements IOTAUICtrl {
        public void startQueryUpdate() throws RemoteException {
        }

        public void startQueryAppointment() throws RemoteException {
        }

        public void startDownload(int supportMobile) throws RemoteException {
        }

        public void pauseDownload() throws RemoteException {
        }

        public void resumeDownload(int supportMobile) throws RemoteException {
        }

        public void restartDownload(int supportMobile) throws RemoteException {
        }

        public void cancelDownload() throws RemoteException {
        }

        public void unRegisterUpdateObserver() throws RemoteException {
        }

        /**
         * Default returns false or 0 from the value-returning calls and does nothing in the
         * others.
         */
        public boolean registerUpdateObserver(IStatusObserver ob) throws RemoteException {
            return false;
        }

        public void startInstall(boolean fromNotify) throws RemoteException {
        }

        public int getMainSimNetworkClass() throws RemoteException {
            return 0;
        }

        public boolean isMainSimRoaming() throws RemoteException {
            return false;
        }

        public void startABUpdate() throws RemoteException {
        }

        public void rebootToSwitchSlot() throws RemoteException {
        }

        public void checkLocalFile(String path) throws RemoteException {
        }

        public void cancelNotification(String notify) throws RemoteException {
        }

        public void unRegisterAppointmentObserver() throws RemoteException {
        }

        public boolean registerAppointmentObserver(IAppointmentObserver ob) throws RemoteException {
            return false;
        }

        /**
         * With no binder behind it, Default can serve only locally, for example as the
         * setDefaultImpl fallback. It cannot be reached from another process.
         */
        public IBinder asBinder() {
            return null;
        }
    }

    /**
     * Every Proxy call writes this string first as the interface token, and enforceInterface in
     * onTransact checks it. Both processes must use the same string.
     */
    static final String DESCRIPTOR = "com.oppo.ota.service.IOTAUICtrl";
}
