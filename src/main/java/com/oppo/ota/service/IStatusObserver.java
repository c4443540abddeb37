/*
 * Carries progress and result events from the update service back to an observer on the UI side.
 * The service holds a Proxy that Stub.asInterface builds from the binder delivered by
 * IOTAUICtrl.registerUpdateObserver. Each event method writes the descriptor token and its int,
 * long or boolean arguments into a Parcel and sends a blocking two-way transaction under its own
 * code. The observer's Stub.onTransact checks the token, reads the arguments back in the same
 * order and calls the abstract method its subclass implements. Because each call waits for the
 * reply, a slow observer holds up the service thread that sent the event. A dead observer process
 * surfaces as RemoteException on that side.
 */
package com.oppo.ota.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract through which OTAService reports query, download, verify, A/B update and local
 * package results to the UI. Calls arrive on a binder thread of the receiving side.
 */
public interface IStatusObserver extends IInterface {

    public static abstract class Stub extends Binder implements IStatusObserver {
        /**
         * Codes 1 to 19 give one number per event, shared by Proxy and onTransact. Both processes
         * need the same numbering, so renumbering breaks an observer built against the old table.
         */
        static final int TRANSACTION_hasUpdate = 1;
        static final int TRANSACTION_downloadPause = 2;
        static final int TRANSACTION_downloadFailed = 3;
        static final int TRANSACTION_downloadError = 4;
        static final int TRANSACTION_downloadCancel = 5;
        static final int TRANSACTION_update = 6;
        static final int TRANSACTION_downLoadFinished = 7;
        static final int TRANSACTION_showVerifyResult = 8;
        static final int TRANSACTION_preProcessResult = 9;
        static final int TRANSACTION_abUpdateWaiting = 10;
        static final int TRANSACTION_updateLoading = 11;
        static final int TRANSACTION_abUpdateProgress = 12;
        static final int TRANSACTION_abUpdateFinalizing = 13;
        static final int TRANSACTION_abUpdateSuccess = 14;
        static final int TRANSACTION_abUpdateError = 15;
        static final int TRANSACTION_reportHistory = 16;
        static final int TRANSACTION_abUpdateLowMemory = 17;
        static final int TRANSACTION_localPackageMatched = 18;
        static final int TRANSACTION_localUpdateFailed = 19;

        private static class Proxy implements IStatusObserver {
            /**
             * One static fallback serves every IStatusObserver Proxy in this process.
             * Stub.setDefaultImpl sets it once, and it is used only when a transact returns false.
             */
            public static IStatusObserver sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder obj) {
                this.mRemote = obj;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return IStatusObserver.DESCRIPTOR;
            }

            /**
             * Every event below follows one pattern. The Proxy writes the token and the arguments,
             * then transacts with flags 0. It then either reads the exception or repeats the event
             * on the default, and it recycles both parcels in finally.
             */
            public void hasUpdate(int needUpdate) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IStatusObserver.DESCRIPTOR);
                    _data.writeInt(needUpdate);
                    // readException rethrows any exception recorded by the observer side. Nothing
                    // else is read, since events return no value.
                    if (this.mRemote.transact(Stub.TRANSACTION_hasUpdate, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().hasUpdate(needUpdate);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void downloadPause(int cause) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IStatusObserver.DESCRIPTOR);
                    // cause is sent as a raw int and read back unchanged; what each value means is
                    // decided by the two implementations.
                    _data.writeInt(cause);
                    if (this.mRemote.transact(Stub.TRANSACTION_downloadPause, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().downloadPause(cause);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void downloadFailed() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IStatusObserver.DESCRIPTOR);
                    // The request carries only the token, so the transaction code alone tells the
                    // observer which event this is. downloadError, downloadCancel and the other
                    // argument-free events work the same way.
                    if (this.mRemote.transact(Stub.TRANSACTION_downloadFailed, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().downloadFailed();
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void downloadError() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IStatusObserver.DESCRIPTOR);
                    if (this.mRemote.transact(Stub.TRANSACTION_downloadError, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().downloadError();
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void downloadCancel() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IStatusObserver.DESCRIPTOR);
                    if (this.mRemote.transact(Stub.TRANSACTION_downloadCancel, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().downloadCancel();
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Argument order is int, long, long: progress, transferred, total. onTransact reads
             * them back with readInt, readLong, readLong in that order. For example, update(40,
             * 400, 1000) lays out a 4-byte int and then two 8-byte longs after the token.
             */
            public void update(int progress, long transferred, long total) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IStatusObserver.DESCRIPTOR);
                    _data.writeInt(progress);
                    _data.writeLong(transferred);
                    _data.writeLong(total);
                    if (this.mRemote.transact(Stub.TRANSACTION_update, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().update(progress, transferred, total);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void downLoadFinished(boolean success) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IStatusObserver.DESCRIPTOR);
                    // success becomes 1 or 0, and the receiving side turns any nonzero int into
                    // true.
                    _data.writeInt(success ? 1 : 0);
                    if (this.mRemote.transact(Stub.TRANSACTION_downLoadFinished, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().downLoadFinished(success);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * what is written before reason, and onTransact passes its two readInt results in that
             * order. Swapping them on one side only would silently exchange the values.
             */
            public void showVerifyResult(int what, int reason) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IStatusObserver.DESCRIPTOR);
                    _data.writeInt(what);
                    _data.writeInt(reason);
                    if (this.mRemote.transact(Stub.TRANSACTION_showVerifyResult, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().showVerifyResult(what, reason);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Mixed layout: result as an int, then success as 1 or 0. Both sides must keep this
             * order.
             */
            public void preProcessResult(int result, boolean success) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IStatusObserver.DESCRIPTOR);
                    _data.writeInt(result);
                    _data.writeInt(success ? 1 : 0);
                    if (this.mRemote.transact(Stub.TRANSACTION_preProcessResult, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().preProcessResult(result, success);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void abUpdateWaiting() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IStatusObserver.DESCRIPTOR);
                    if (this.mRemote.transact(Stub.TRANSACTION_abUpdateWaiting, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().abUpdateWaiting();
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void updateLoading() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IStatusObserver.DESCRIPTOR);
                    if (this.mRemote.transact(Stub.TRANSACTION_updateLoading, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().updateLoading();
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * abUpdateProgress and abUpdateFinalizing send an identical one-int layout and differ
             * only by transaction code. The code alone decides which of the two methods receives
             * the number.
             */
            public void abUpdateProgress(int progress) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IStatusObserver.DESCRIPTOR);
                    _data.writeInt(progress);
                    if (this.mRemote.transact(Stub.TRANSACTION_abUpdateProgress, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().abUpdateProgress(progress);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void abUpdateFinalizing(int progress) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IStatusObserver.DESCRIPTOR);
                    _data.writeInt(progress);
                    if (this.mRemote.transact(Stub.TRANSACTION_abUpdateFinalizing, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().abUpdateFinalizing(progress);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void abUpdateSuccess() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IStatusObserver.DESCRIPTOR);
                    if (this.mRemote.transact(Stub.TRANSACTION_abUpdateSuccess, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().abUpdateSuccess();
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * abUpdateError and localUpdateFailed likewise share a one-int layout under different
             * codes.
             */
            public void abUpdateError(int error) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IStatusObserver.DESCRIPTOR);
                    _data.writeInt(error);
                    if (this.mRemote.transact(Stub.TRANSACTION_abUpdateError, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().abUpdateError(error);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Both ints are written as code and then from, and onTransact reads them back in that
             * order.
             */
            public void reportHistory(int code, int from) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IStatusObserver.DESCRIPTOR);
                    _data.writeInt(code);
                    _data.writeInt(from);
                    if (this.mRemote.transact(Stub.TRANSACTION_reportHistory, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().reportHistory(code, from);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void abUpdateLowMemory() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IStatusObserver.DESCRIPTOR);
                    if (this.mRemote.transact(Stub.TRANSACTION_abUpdateLowMemory, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().abUpdateLowMemory();
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void localPackageMatched() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IStatusObserver.DESCRIPTOR);
                    if (this.mRemote.transact(Stub.TRANSACTION_localPackageMatched, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().localPackageMatched();
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void localUpdateFailed(int error) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IStatusObserver.DESCRIPTOR);
                    _data.writeInt(error);
                    if (this.mRemote.transact(Stub.TRANSACTION_localUpdateFailed, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().localUpdateFailed(error);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public Stub() {
            // attachInterface ties this observer to the descriptor. When the service runs in the
            // same process, asInterface returns the observer itself and events skip parceling.
            attachInterface(this, IStatusObserver.DESCRIPTOR);
        }

        /**
         * A null binder yields null. A same-process object is returned directly, and anything else
         * is wrapped in a Proxy.
         */
        public static IStatusObserver asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(IStatusObserver.DESCRIPTOR);
            // A binder from another process has no local interface, so every asInterface call
            // wraps it in a fresh Proxy. Callers that want one proxy keep the returned object.
            if (iin == null || !(iin instanceof IStatusObserver)) {
                return new Proxy(obj);
            }
            return (IStatusObserver) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // Binder's descriptor query is answered with this interface's name and needs
                    // no token.
                    reply.writeString(IStatusObserver.DESCRIPTOR);
                    return true;
                case TRANSACTION_hasUpdate: {
                    // Each case first runs enforceInterface, which throws SecurityException when
                    // the token does not match, so no argument is read from a foreign parcel.
                    data.enforceInterface(IStatusObserver.DESCRIPTOR);
                    hasUpdate(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_downloadPause: {
                    data.enforceInterface(IStatusObserver.DESCRIPTOR);
                    downloadPause(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_downloadFailed: {
                    data.enforceInterface(IStatusObserver.DESCRIPTOR);
                    downloadFailed();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_downloadError: {
                    data.enforceInterface(IStatusObserver.DESCRIPTOR);
                    downloadError();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_downloadCancel: {
                    data.enforceInterface(IStatusObserver.DESCRIPTOR);
                    downloadCancel();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_update: {
                    data.enforceInterface(IStatusObserver.DESCRIPTOR);
                    // Java evaluates the arguments left to right, so readInt yields progress, the
                    // first readLong transferred and the second total. This matches the Proxy's
                    // write order.
                    update(data.readInt(), data.readLong(), data.readLong());
                    // writeNoException is the whole reply for every event. The Proxy's
                    // readException consumes it and reads nothing more.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_downLoadFinished: {
                    data.enforceInterface(IStatusObserver.DESCRIPTOR);
                    // Any nonzero int becomes true, matching the 1 or 0 the Proxy writes.
                    downLoadFinished((data.readInt() != 0));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_showVerifyResult: {
                    data.enforceInterface(IStatusObserver.DESCRIPTOR);
                    showVerifyResult(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_preProcessResult: {
                    data.enforceInterface(IStatusObserver.DESCRIPTOR);
                    // The int result is read before the boolean, mirroring the write order in
                    // preProcessResult.
                    preProcessResult(data.readInt(), (data.readInt() != 0));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_abUpdateWaiting: {
                    data.enforceInterface(IStatusObserver.DESCRIPTOR);
                    abUpdateWaiting();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_updateLoading: {
                    data.enforceInterface(IStatusObserver.DESCRIPTOR);
                    updateLoading();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_abUpdateProgress: {
                    data.enforceInterface(IStatusObserver.DESCRIPTOR);
                    abUpdateProgress(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_abUpdateFinalizing: {
                    data.enforceInterface(IStatusObserver.DESCRIPTOR);
                    abUpdateFinalizing(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_abUpdateSuccess: {
                    data.enforceInterface(IStatusObserver.DESCRIPTOR);
                    abUpdateSuccess();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_abUpdateError: {
                    data.enforceInterface(IStatusObserver.DESCRIPTOR);
                    abUpdateError(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_reportHistory: {
                    data.enforceInterface(IStatusObserver.DESCRIPTOR);
                    // Two ints, handed on as code and then from.
                    reportHistory(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_abUpdateLowMemory: {
                    data.enforceInterface(IStatusObserver.DESCRIPTOR);
                    abUpdateLowMemory();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_localPackageMatched: {
                    data.enforceInterface(IStatusObserver.DESCRIPTOR);
                    localPackageMatched();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_localUpdateFailed: {
                    data.enforceInterface(IStatusObserver.DESCRIPTOR);
                    localUpdateFailed(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Binder handles its own system codes and returns false for codes it does not
                    // know. The calling Proxy then falls back to its default, if one is set.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Any call after a default has been set throws. Null is refused with false while nothing is
         * set.
         */
        public static boolean setDefaultImpl(IStatusObserver impl) {
            // The default lives in the Proxy class, so only events sent through a Proxy consult
            // it. A same-process observer returned directly by asInterface never does.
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
         * Null until setDefaultImpl succeeds; each Proxy event checks it only after a transact
         * returns false.
         */
        public static IStatusObserver getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * Each method below is what the observer's Stub subclass implements. The same methods on a
     * Proxy are what the service calls to send an event.
     */
    void hasUpdate(int needUpdate) throws RemoteException;

    void downloadPause(int cause) throws RemoteException;

    void downloadFailed() throws RemoteException;

    void downloadError() throws RemoteException;

    void downloadCancel() throws RemoteException;

    /**
     * transferred and total are longs, so values above 2^31 - 1 pass intact, while progress is a
     * 32-bit int.
     */
    void update(int progress, long transferred, long total) throws RemoteException;

    void downLoadFinished(boolean success) throws RemoteException;

    void showVerifyResult(int what, int reason) throws RemoteException;

    /**
     * The int and the boolean reach the observer in this parameter order, as read by onTransact.
     */
    void preProcessResult(int result, boolean success) throws RemoteException;

    void abUpdateWaiting() throws RemoteException;

    void updateLoading() throws RemoteException;

    void abUpdateProgress(int progress) throws RemoteException;

    void abUpdateFinalizing(int progress) throws RemoteException;

    void abUpdateSuccess() throws RemoteException;

    void abUpdateError(int error) throws RemoteException;

    void reportHistory(int code, int from) throws RemoteException;

    void abUpdateLowMemory() throws RemoteException;

    void localPackageMatched() throws RemoteException;

    void localUpdateFailed(int error) throws RemoteException;

    /**
     * No-op implementation with no binder behind it.
     */
    public static class Default implements IStatusObserver {
        /**
         * Default ignores every event. Since its asBinder returns null, registering it through
         * IOTAUICtrl would send a null binder.
         */
        public void hasUpdate(int needUpdate) throws RemoteException {
        }

        public void downloadPause(int cause) throws RemoteException {
        }

        public void downloadFailed() throws RemoteException {
        }

        public void downloadError() throws RemoteException {
        }

        public void downloadCancel() throws RemoteException {
        }

        public void update(int progress, long transferred, long total) throws RemoteException {
        }

        public void downLoadFinished(boolean success) throws RemoteException {
        }

        public void showVerifyResult(int what, int reason) throws RemoteException {
        }

        public void preProcessResult(int result, boolean success) throws RemoteException {
        }

        public void abUpdateWaiting() throws RemoteException {
        }

        public void updateLoading() throws RemoteException {
        }

        public void abUpdateProgress(int progress) throws RemoteException {
        }

        public void abUpdateFinalizing(int progress) throws RemoteException {
        }

        public void abUpdateSuccess() throws RemoteException {
        }

        public void abUpdateError(int error) throws RemoteException {
        }

        public void reportHistory(int code, int from) throws RemoteException {
        }

        public void abUpdateLowMemory() throws RemoteException {
        }

        public void localPackageMatched() throws RemoteException {
        }

        public void localUpdateFailed(int error) throws RemoteException {
        }

        /**
         * With no binder behind it, Default can stand in locally, for example as the
         * Stub.setDefaultImpl fallback. It cannot itself be reached across processes.
         */
        public IBinder asBinder() {
            return null;
        }
    }

    /**
     * Every Proxy call writes this token first, and enforceInterface in onTransact checks it. Both
     * processes must use the same string.
     */
    static final String DESCRIPTOR = "com.oppo.ota.service.IStatusObserver";
}
