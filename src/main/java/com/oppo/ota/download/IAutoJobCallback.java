/*
 * Defines a Binder callback contract that lets another process be told a download is in progress
 * (with an optional DownloadInfo), paused or cancelled. The receiving side extends Stub, whose
 * onTransact checks the interface token, unpacks any DownloadInfo and calls the matching abstract
 * method. The calling side obtains an IAutoJobCallback from asInterface. That returns the local
 * object when the binder is in the same process; otherwise it wraps the binder in Proxy, which
 * writes the arguments into a Parcel and sends them under the same transaction codes. A
 * process-wide default implementation can be installed once and is used by Proxy when the remote
 * end does not handle a code.
 */
package com.oppo.ota.download;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAutoJobCallback extends IInterface
{
  public static final String DESCRIPTOR = "com.oppo.ota.download.IAutoJobCallback";

  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends Binder implements IAutoJobCallback
  {
    /**
     * Codes shared by the Proxy (sender) and onTransact (receiver), which matches the same values
     * as literals; changing one side alone routes calls to the wrong method.
     */
    static final int TRANSACTION_cancelCallback = 3;
    static final int TRANSACTION_downloadingCallback = 1;
    static final int TRANSACTION_pauseCallback = 2;
    
    public Stub()
    {
      // Registering under the descriptor makes queryLocalInterface on this binder return this
      // object, which is what lets asInterface skip Proxy in-process.
      attachInterface(this, "com.oppo.ota.download.IAutoJobCallback");
    }
    
    /**
     * A null binder gives null; a same-process binder is returned directly with no Parcel copying;
     * any other binder gets a new Proxy on every call.
     */
    public static IAutoJobCallback asInterface(IBinder binder)
    {
      if (binder == null) {
        return null;
      }
      IInterface iin = binder.queryLocalInterface("com.oppo.ota.download.IAutoJobCallback");
      if ((iin != null) && ((iin instanceof IAutoJobCallback))) {
        return (IAutoJobCallback)iin;
      }
      return new Proxy(binder);
    }
    
    public IBinder asBinder()
    {
      return this;
    }
    
    public static IAutoJobCallback getDefaultImpl()
    {
      return Proxy.sDefaultImpl;
    }
    
    /**
     * Every handled code calls enforceInterface before reading, so a parcel written for a
     * different interface token is rejected; unhandled codes fall through to Binder's own
     * handling.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      switch (code)
      {
      default: 
        return super.onTransact(code, data, reply, flags);
      // Answers a request for the descriptor by writing the descriptor string, without checking a
      // token first.
      case 1598968902: 
        reply.writeString("com.oppo.ota.download.IAutoJobCallback");
        return true;
      case 3: 
        data.enforceInterface("com.oppo.ota.download.IAutoJobCallback");
        cancelCallback();
        reply.writeNoException();
        return true;
      case 2: 
        data.enforceInterface("com.oppo.ota.download.IAutoJobCallback");
        pauseCallback();
        reply.writeNoException();
        return true;
      case 1: 
        data.enforceInterface("com.oppo.ota.download.IAutoJobCallback");
        DownloadInfo info;
        // The leading int is the presence flag written by Proxy.downloadingCallback: 0 means the
        // caller passed null, anything else means a DownloadInfo follows; reads must follow the
        // write order.
        if (data.readInt() != 0) {
          info = DownloadInfo.CREATOR.createFromParcel(data);
        } else {
          info = null;
        }
        downloadingCallback(info);
        reply.writeNoException();
        return true;
      }
    }
    
    /**
     * Throws if a default is already installed, even when impl is null; a null impl with none
     * installed returns false and installs nothing.
     */
    public static boolean setDefaultImpl(IAutoJobCallback impl)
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
      implements IAutoJobCallback
    {
      /**
       * Static, so one default serves every Proxy instance; Stub.getDefaultImpl reads it.
       */
      public static IAutoJobCallback sDefaultImpl;
      private IBinder mRemote;
      
      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }
      
      public IBinder asBinder()
      {
        return this.mRemote;
      }
      
      public void cancelCallback()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.oppo.ota.download.IAutoJobCallback");
          // If the remote handled the code, or no default exists, readException rethrows any
          // exception the remote wrote, and returns normally after writeNoException; only an
          // unhandled code with a default installed runs the default locally instead.
          if ((this.mRemote.transact(3, data, reply, 0)) || (IAutoJobCallback.Stub.getDefaultImpl() == null))
          {
            reply.readException();
            return;
          }
          IAutoJobCallback.Stub.getDefaultImpl().cancelCallback();
          return;
        }
        finally
        {
          // Recycling in finally returns both parcels to the pool even when transact or
          // readException throws.
          reply.recycle();
          data.recycle();
        }
      }
      
      public void downloadingCallback(DownloadInfo info)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.oppo.ota.download.IAutoJobCallback");
          // Writes 1 and then the parcelled info, or 0 alone for null, matching the flag that
          // onTransact reads.
          if (info != null)
          {
            data.writeInt(1);
            info.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          if ((this.mRemote.transact(1, data, reply, 0)) || (IAutoJobCallback.Stub.getDefaultImpl() == null))
          {
            reply.readException();
            return;
          }
          IAutoJobCallback.Stub.getDefaultImpl().downloadingCallback(info);
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public String getInterfaceDescriptor()
      {
        return "com.oppo.ota.download.IAutoJobCallback";
      }
      
      public void pauseCallback()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.oppo.ota.download.IAutoJobCallback");
          if ((this.mRemote.transact(2, data, reply, 0)) || (IAutoJobCallback.Stub.getDefaultImpl() == null))
          {
            reply.readException();
            return;
          }
          IAutoJobCallback.Stub.getDefaultImpl().pauseCallback();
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
  public static class Default implements IAutoJobCallback
  {
    /**
     * With no binder behind it and empty methods, this object ignores every callback.
     */
    public IBinder asBinder()
    {
      return null;
    }
    
    public void cancelCallback()
      throws RemoteException
    {
    }
    
    public void downloadingCallback(DownloadInfo info)
      throws RemoteException
    {
    }
    
    public void pauseCallback()
      throws RemoteException
    {
    }
  }
  
  public abstract void cancelCallback()
    throws RemoteException;
  
  public abstract void downloadingCallback(DownloadInfo info)
    throws RemoteException;
  
  public abstract void pauseCallback()
    throws RemoteException;
}
