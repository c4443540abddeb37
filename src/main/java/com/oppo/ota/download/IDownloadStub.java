/*
 * Defines the Binder contract through which a client controls a download service in another
 * process. The client can start a download from a DownloadInfo, pause it, pause it because of a
 * job, cancel it, and read an int state and whether it is downloading. It can also register and
 * unregister IProgressObserver and IAutoJobCallback objects under a string key. The service
 * extends Stub, whose onTransact decodes each code and calls the abstract method. Clients get a
 * Proxy from asInterface that encodes calls into parcels. Callback objects travel as binders, so
 * the service receives a proxy through which it can call back into the client. As with the
 * callback interface, a single process-wide default implementation takes over calls whose code the
 * remote end does not handle.
 */
package com.oppo.ota.download;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDownloadStub extends IInterface
{
  public static final String DESCRIPTOR = "com.oppo.ota.download.IDownloadStub";

  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends Binder implements IDownloadStub
  {
    /**
     * Each constant must equal both the literal Proxy passes to transact and the case label
     * onTransact matches; the two sides agree only by value, so renumbering one alone breaks
     * dispatch.
     */
    static final int TRANSACTION_cancel = 5;
    static final int TRANSACTION_getState = 1;
    static final int TRANSACTION_isDownloading = 10;
    static final int TRANSACTION_pause = 3;
    static final int TRANSACTION_pauseDueToJob = 4;
    static final int TRANSACTION_registerAutoCallback = 7;
    static final int TRANSACTION_registerObserver = 6;
    static final int TRANSACTION_start = 2;
    static final int TRANSACTION_unregisterAutoCallback = 9;
    static final int TRANSACTION_unregisterObserver = 8;
    
    public Stub()
    {
      attachInterface(this, "com.oppo.ota.download.IDownloadStub");
    }
    
    /**
     * For a same-process binder this returns the service object itself, so calls run directly on
     * the calling thread with no parcels; otherwise each call creates a fresh Proxy around the
     * binder.
     */
    public static IDownloadStub asInterface(IBinder binder)
    {
      if (binder == null) {
        return null;
      }
      IInterface iin = binder.queryLocalInterface("com.oppo.ota.download.IDownloadStub");
      if ((iin != null) && ((iin instanceof IDownloadStub))) {
        return (IDownloadStub)iin;
      }
      return new Proxy(binder);
    }
    
    public IBinder asBinder()
    {
      return this;
    }
    
    public static IDownloadStub getDefaultImpl()
    {
      return Proxy.sDefaultImpl;
    }
    
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      // The descriptor request code is tested before the switch. It writes only the descriptor
      // string and returns true without enforcing a token.
      if (code != 1598968902) {
        switch (code)
        {
        default: 
          return super.onTransact(code, data, reply, flags);
        // The boolean crosses as an int, 1 or 0, written after writeNoException, because
        // Proxy.isDownloading reads the exception header first and then the int.
        case 10: 
          data.enforceInterface("com.oppo.ota.download.IDownloadStub");
          int downloading = isDownloading() ? 1 : 0;
          reply.writeNoException();
          reply.writeInt(downloading);
          return true;
        // Unregistering sends only the key string and no binder, so whatever the service pairs
        // with this call can be found only by key.
        case 9: 
          data.enforceInterface("com.oppo.ota.download.IDownloadStub");
          unregisterAutoCallback(data.readString());
          reply.writeNoException();
          return true;
        case 8: 
          data.enforceInterface("com.oppo.ota.download.IDownloadStub");
          unregisterObserver(data.readString());
          reply.writeNoException();
          return true;
        // The key is read before the binder because Proxy writes them in that order. asInterface
        // turns the received binder into a proxy for the caller's callback, or returns the local
        // object when the caller is in the same process, or null when a null binder was sent.
        case 7: 
          data.enforceInterface("com.oppo.ota.download.IDownloadStub");
          registerAutoCallback(data.readString(), IAutoJobCallback.Stub.asInterface(data.readStrongBinder()));
          reply.writeNoException();
          return true;
        case 6: 
          // Same key-then-binder layout as the auto-callback registration, using
          // IProgressObserver's conversion instead.
          data.enforceInterface("com.oppo.ota.download.IDownloadStub");
          registerObserver(data.readString(), IProgressObserver.Stub.asInterface(data.readStrongBinder()));
          reply.writeNoException();
          return true;
        case 5: 
          data.enforceInterface("com.oppo.ota.download.IDownloadStub");
          cancel();
          reply.writeNoException();
          return true;
        case 4: 
          data.enforceInterface("com.oppo.ota.download.IDownloadStub");
          pauseDueToJob();
          reply.writeNoException();
          return true;
        case 3: 
          data.enforceInterface("com.oppo.ota.download.IDownloadStub");
          pause();
          reply.writeNoException();
          return true;
        case 2: 
          data.enforceInterface("com.oppo.ota.download.IDownloadStub");
          DownloadInfo info;
          // A presence flag precedes the DownloadInfo: zero yields a null info passed on to start,
          // and any other value means a parcelled DownloadInfo follows.
          if (data.readInt() != 0) {
            info = DownloadInfo.CREATOR.createFromParcel(data);
          } else {
            info = null;
          }
          start(info);
          reply.writeNoException();
          return true;
        case 1: 
          data.enforceInterface("com.oppo.ota.download.IDownloadStub");
          // The state int is written after the no-exception header so Proxy.getState can read the
          // header and then the value in that order.
          int state = getState();
          reply.writeNoException();
          reply.writeInt(state);
          return true;
        }
      }
      reply.writeString("com.oppo.ota.download.IDownloadStub");
      return true;
    }
    
    /**
     * Installation is allowed only once per process: a second call throws even with a null
     * argument, and a null argument with nothing installed returns false.
     */
    public static boolean setDefaultImpl(IDownloadStub impl)
    {
      if (Proxy.sDefaultImpl != null) {
        throw new IllegalStateException("setDefaultImpl() called twice");
      }
      if (impl != null)
      {
        Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    
    private static class Proxy
      implements IDownloadStub
    {
      /**
       * One static default shared by every Proxy; it is consulted only when transact returns
       * false.
       */
      public static IDownloadStub sDefaultImpl;
      private IBinder mRemote;
      
      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }
      
      public IBinder asBinder()
      {
        return this.mRemote;
      }
      
      public void cancel()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.oppo.ota.download.IDownloadStub");
          // When the remote handled the code, or there is no default, readException rethrows any
          // exception the service wrote. Only an unhandled code with a default installed diverts
          // the call to the default instead.
          if ((this.mRemote.transact(5, data, reply, 0)) || (IDownloadStub.Stub.getDefaultImpl() == null))
          {
            reply.readException();
            return;
          }
          IDownloadStub.Stub.getDefaultImpl().cancel();
          return;
        }
        finally
        {
          // Recycling in finally releases both parcels even when transact or readException throws.
          reply.recycle();
          data.recycle();
        }
      }
      
      public String getInterfaceDescriptor()
      {
        return "com.oppo.ota.download.IDownloadStub";
      }
      
      public int getState()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.oppo.ota.download.IDownloadStub");
          // On the remote path the state comes from the reply after the exception header. On the
          // fallback path it comes from the default, which for Default is always 0.
          if ((this.mRemote.transact(1, data, reply, 0)) || (IDownloadStub.Stub.getDefaultImpl() == null))
          {
            reply.readException();
            int state = reply.readInt();
            return state;
          }
          int state = IDownloadStub.Stub.getDefaultImpl().getState();
          return state;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public boolean isDownloading()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.oppo.ota.download.IDownloadStub");
          if ((this.mRemote.transact(10, data, reply, 0)) || (IDownloadStub.Stub.getDefaultImpl() == null))
          {
            reply.readException();
            // Any nonzero int reads as true, matching the 1 or 0 that onTransact writes.
            return reply.readInt() != 0;
          }
          boolean downloading = IDownloadStub.Stub.getDefaultImpl().isDownloading();
          return downloading;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void pause()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.oppo.ota.download.IDownloadStub");
          if ((this.mRemote.transact(3, data, reply, 0)) || (IDownloadStub.Stub.getDefaultImpl() == null))
          {
            reply.readException();
            return;
          }
          IDownloadStub.Stub.getDefaultImpl().pause();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void pauseDueToJob()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.oppo.ota.download.IDownloadStub");
          if ((this.mRemote.transact(4, data, reply, 0)) || (IDownloadStub.Stub.getDefaultImpl() == null))
          {
            reply.readException();
            return;
          }
          IDownloadStub.Stub.getDefaultImpl().pauseDueToJob();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void registerAutoCallback(String key, IAutoJobCallback callback)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.oppo.ota.download.IDownloadStub");
          data.writeString(key);
          // A null callback is sent as a null binder, which the service side converts back to null
          // through asInterface.
          data.writeStrongBinder(callback != null ? callback.asBinder() : null);
          if ((this.mRemote.transact(7, data, reply, 0)) || (IDownloadStub.Stub.getDefaultImpl() == null))
          {
            reply.readException();
            return;
          }
          IDownloadStub.Stub.getDefaultImpl().registerAutoCallback(key, callback);
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void registerObserver(String key, IProgressObserver observer)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.oppo.ota.download.IDownloadStub");
          data.writeString(key);
          // The observer is sent as its binder; onTransact rebuilds it through
          // IProgressObserver.Stub.asInterface.
          data.writeStrongBinder(observer != null ? observer.asBinder() : null);
          if ((this.mRemote.transact(6, data, reply, 0)) || (IDownloadStub.Stub.getDefaultImpl() == null))
          {
            reply.readException();
            return;
          }
          IDownloadStub.Stub.getDefaultImpl().registerObserver(key, observer);
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void start(DownloadInfo info)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.oppo.ota.download.IDownloadStub");
          // Writes 1 followed by the parcelled info, or 0 alone for null, which is the layout
          // onTransact expects under the start code.
          if (info != null)
          {
            data.writeInt(1);
            info.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          if ((this.mRemote.transact(2, data, reply, 0)) || (IDownloadStub.Stub.getDefaultImpl() == null))
          {
            reply.readException();
            return;
          }
          IDownloadStub.Stub.getDefaultImpl().start(info);
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void unregisterAutoCallback(String key)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.oppo.ota.download.IDownloadStub");
          // Only the key is written, mirroring onTransact's single readString for this code.
          data.writeString(key);
          if ((this.mRemote.transact(9, data, reply, 0)) || (IDownloadStub.Stub.getDefaultImpl() == null))
          {
            reply.readException();
            return;
          }
          IDownloadStub.Stub.getDefaultImpl().unregisterAutoCallback(key);
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void unregisterObserver(String key)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.oppo.ota.download.IDownloadStub");
          data.writeString(key);
          if ((this.mRemote.transact(8, data, reply, 0)) || (IDownloadStub.Stub.getDefaultImpl() == null))
          {
            reply.readException();
            return;
          }
          IDownloadStub.Stub.getDefaultImpl().unregisterObserver(key);
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
  
  /** No-op implementation. */
  public static class Default implements IDownloadStub
  {
    /**
     * With no binder behind it, this object ignores every control call, and its queries always
     * answer 0 and false.
     */
    public IBinder asBinder()
    {
      return null;
    }
    
    public void cancel()
      throws RemoteException
    {
    }
    
    public int getState()
      throws RemoteException
    {
      return 0;
    }
    
    public boolean isDownloading()
      throws RemoteException
    {
      return false;
    }
    
    public void pause()
      throws RemoteException
    {
    }
    
    public void pauseDueToJob()
      throws RemoteException
    {
    }
    
    public void registerAutoCallback(String key, IAutoJobCallback callback)
      throws RemoteException
    {
    }
    
    public void registerObserver(String key, IProgressObserver observer)
      throws RemoteException
    {
    }
    
    public void start(DownloadInfo info)
      throws RemoteException
    {
    }
    
    public void unregisterAutoCallback(String key)
      throws RemoteException
    {
    }
    
    public void unregisterObserver(String key)
      throws RemoteException
    {
    }
  }
  
  public abstract void cancel()
    throws RemoteException;
  
  public abstract int getState()
    throws RemoteException;
  
  public abstract boolean isDownloading()
    throws RemoteException;
  
  public abstract void pause()
    throws RemoteException;
  
  public abstract void pauseDueToJob()
    throws RemoteException;
  
  public abstract void registerAutoCallback(String key, IAutoJobCallback callback)
    throws RemoteException;
  
  public abstract void registerObserver(String key, IProgressObserver observer)
    throws RemoteException;
  
  public abstract void start(DownloadInfo info)
    throws RemoteException;
  
  public abstract void unregisterAutoCallback(String key)
    throws RemoteException;
  
  public abstract void unregisterObserver(String key)
    throws RemoteException;
}
