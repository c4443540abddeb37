/*
 * Defines a Binder callback that carries download progress, history reports, completion and full
 * download records between processes. Stub is the receiving side: onTransact checks the interface
 * token, reads the arguments in the order the Proxy wrote them, and calls the local
 * implementation. Proxy is the sending side that asInterface returns for a remote binder. Each
 * Proxy call fills a data parcel, sends a transaction whose code matches a TRANSACTION_ constant,
 * then reads any exception from the reply. A process-wide default implementation, set at most
 * once, takes the call when the remote side does not handle the transaction, and Default is a
 * no-op implementation.
 */
package com.oppo.ota.download;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IProgressObserver extends IInterface {

    public static abstract class Stub extends Binder implements IProgressObserver {
        /**
         * Transaction codes. Proxy passes these same numbers as literals and onTransact branches
         * on them, so all three places must change together when a method is added or renumbered.
         */
        static final int TRANSACTION_finished = 3;
        static final int TRANSACTION_onDownloadUpdated = 4;
        static final int TRANSACTION_reportHistory = 2;
        static final int TRANSACTION_update = 1;

        private static class Proxy implements IProgressObserver {
            /**
             * Shared fallback for every Proxy instance. It is written only through setDefaultImpl,
             * which refuses a second assignment.
             */
            public static IProgressObserver sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder obj) {
                this.mRemote = obj;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return IProgressObserver.DESCRIPTOR;
            }

            public void update(int type, long current, long total) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IProgressObserver.DESCRIPTOR);
                    _data.writeInt(type);
                    _data.writeLong(current);
                    _data.writeLong(total);
                    // When transact returns true, readException rethrows any exception the remote
                    // update raised. The call is redone on the default implementation only when
                    // transact returns false and a default has been set.
                    if (this.mRemote.transact(1, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().update(type, current, total);
                    }
                } finally {
                    // Both parcels come from a pool, so they are returned in finally even when
                    // transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void reportHistory(int statu, int type) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IProgressObserver.DESCRIPTOR);
                    _data.writeInt(statu);
                    _data.writeInt(type);
                    if (this.mRemote.transact(2, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().reportHistory(statu, type);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void finished(boolean success, int reason) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IProgressObserver.DESCRIPTOR);
                    // The boolean travels as the int 1 or 0, and onTransact decodes any nonzero
                    // value as true.
                    _data.writeInt(success ? 1 : 0);
                    _data.writeInt(reason);
                    if (this.mRemote.transact(3, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().finished(success, reason);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onDownloadUpdated(DownloadInfo info) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IProgressObserver.DESCRIPTOR);
                    // A leading 1 or 0 says whether a DownloadInfo follows, which lets null cross
                    // the boundary. onTransact reads this flag before deciding whether to call
                    // CREATOR.
                    if (info != null) {
                        _data.writeInt(1);
                        info.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (this.mRemote.transact(4, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().onDownloadUpdated(info);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, IProgressObserver.DESCRIPTOR);
        }

        /**
         * Returns the object itself when the binder is local and implements this interface, so no
         * parceling happens. Otherwise it wraps the binder in a Proxy, and a null binder gives
         * null.
         */
        public static IProgressObserver asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(IProgressObserver.DESCRIPTOR);
            if (iin == null || !(iin instanceof IProgressObserver)) {
                return new Proxy(obj);
            }
            return (IProgressObserver) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // This code is answered by writing the descriptor, so a caller can ask which interface
            // the binder implements; no interface token is checked first.
            if (code == 1598968902) {
                reply.writeString(IProgressObserver.DESCRIPTOR);
                return true;
            } else if (code == 1) {
                data.enforceInterface(IProgressObserver.DESCRIPTOR);
                // Arguments are read in exactly the order Proxy.update wrote them: the int type,
                // then current, then total.
                update(data.readInt(), data.readLong(), data.readLong());
                reply.writeNoException();
                return true;
            } else if (code == 2) {
                data.enforceInterface(IProgressObserver.DESCRIPTOR);
                reportHistory(data.readInt(), data.readInt());
                reply.writeNoException();
                return true;
            } else if (code == 3) {
                data.enforceInterface(IProgressObserver.DESCRIPTOR);
                finished(data.readInt() != 0, data.readInt());
                reply.writeNoException();
                return true;
            } else if (code != 4) {
                return super.onTransact(code, data, reply, flags);
            } else {
                data.enforceInterface(IProgressObserver.DESCRIPTOR);
                onDownloadUpdated(data.readInt() != 0 ? DownloadInfo.CREATOR.createFromParcel(data) : null);
                reply.writeNoException();
                return true;
            }
        }

        /**
         * A second call throws even when its argument is null, because the existing value is
         * checked first. A null on the first call leaves nothing set and returns false.
         */
        public static boolean setDefaultImpl(IProgressObserver impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl == null) {
                return false;
            } else {
                Proxy.sDefaultImpl = impl;
                return true;
            }
        }

        public static IProgressObserver getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    void finished(boolean success, int reason) throws RemoteException;

    void onDownloadUpdated(DownloadInfo downloadInfo) throws RemoteException;

    void reportHistory(int statu, int type) throws RemoteException;

    void update(int type, long current, long total) throws RemoteException;

    /**
     * No-op implementation whose asBinder returns null. It fits where an IProgressObserver is
     * required but no callback should have any effect.
     */
    public static class Default implements IProgressObserver {
        public void update(int type, long current, long total) throws RemoteException {
        }

        public void reportHistory(int statu, int type) throws RemoteException {
        }

        public void finished(boolean success, int reason) throws RemoteException {
        }

        public void onDownloadUpdated(DownloadInfo info) throws RemoteException {
        }

        public IBinder asBinder() {
            return null;
        }
    }

    static final String DESCRIPTOR = "com.oppo.ota.download.IProgressObserver";
}
