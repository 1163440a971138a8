/*
 * Defines a binder interface for sending network-request events between processes: progress
 * events, a finish event, a status code with headers that returns a boolean, a callback binder,
 * and a byte read back from the listener. Stub is the receiving side: a listener extends it, and
 * onTransact unpacks each incoming parcel and calls the matching a method. Proxy is the sending
 * side: each a method writes the interface token and its arguments, makes a blocking transact with
 * a numeric code, then reads the reply. Proxy writes and Stub reads fields in the same order, so
 * any change to one must be mirrored in the other.
 */
package anetwork.channel.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ParcelableNetworkListener extends IInterface {
   public void a(DefaultProgressEvent event) throws RemoteException;

   public void a(DefaultFinishEvent event) throws RemoteException;

   public boolean a(int code, ParcelableHeader header) throws RemoteException;

   public void a(f_2 callback) throws RemoteException;

   public byte a() throws RemoteException;

   public abstract static class Stub extends Binder implements ParcelableNetworkListener {

      public Stub() {
         // Registers this object under the descriptor so queryLocalInterface on the same binder
         // returns it, which lets asInterface skip the Proxy for callers in this process.
         this.attachInterface(this, "anetwork.channel.aidl.ParcelableNetworkListener");
      }

      public static ParcelableNetworkListener asInterface(IBinder obj) {
         if(obj == null) {
            return null;
         } else {
            IInterface iin = obj.queryLocalInterface("anetwork.channel.aidl.ParcelableNetworkListener");
            // A local object is returned as is; any other binder, such as one received from
            // another process, is wrapped in a Proxy that marshals each call.
            return (ParcelableNetworkListener)(iin != null && iin instanceof ParcelableNetworkListener?(ParcelableNetworkListener)iin:new ParcelableNetworkListener.Stub.Proxy(obj));
         }
      }

      public IBinder asBinder() {
         return this;
      }

      /**
       * Codes 1 to 5 map to the five a methods in declaration order; each of those cases first
       * checks the token the Proxy wrote, which throws SecurityException on a mismatch, and writes
       * an empty exception header before any result, which the Proxy's readException expects.
       */
      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         switch(code) {
         case 1:
            data.enforceInterface("anetwork.channel.aidl.ParcelableNetworkListener");
            DefaultProgressEvent progressEvent;
            // A nonzero int means a DefaultProgressEvent follows; zero means the sender passed
            // null, and null is what a receives.
            if(0 != data.readInt()) {
               progressEvent = (DefaultProgressEvent)DefaultProgressEvent.CREATOR.createFromParcel(data);
            } else {
               progressEvent = null;
            }

            this.a(progressEvent);
            reply.writeNoException();
            return true;
         case 2:
            data.enforceInterface("anetwork.channel.aidl.ParcelableNetworkListener");
            DefaultFinishEvent finishEvent;
            if(0 != data.readInt()) {
               finishEvent = (DefaultFinishEvent)DefaultFinishEvent.CREATOR.createFromParcel(data);
            } else {
               finishEvent = null;
            }

            this.a(finishEvent);
            reply.writeNoException();
            return true;
         case 3:
            data.enforceInterface("anetwork.channel.aidl.ParcelableNetworkListener");
            // The status code comes before the header's presence marker, matching the write order
            // in Proxy's a(int, ParcelableHeader).
            int statusCode = data.readInt();
            ParcelableHeader header;
            if(0 != data.readInt()) {
               header = (ParcelableHeader)ParcelableHeader.CREATOR.createFromParcel(data);
            } else {
               header = null;
            }

            boolean result = this.a(statusCode, header);
            reply.writeNoException();
            // The boolean travels as an int: 1 for true, 0 for false.
            reply.writeInt(result?1:0);
            return true;
         case 4:
            data.enforceInterface("anetwork.channel.aidl.ParcelableNetworkListener");
            // The binder read from the parcel is handed to f_2.a_2.a, and its result is what a
            // receives.
            f_2 callback = f_2.a_2.a(data.readStrongBinder());
            this.a(callback);
            reply.writeNoException();
            return true;
         case 5:
            data.enforceInterface("anetwork.channel.aidl.ParcelableNetworkListener");
            byte state = this.a();
            reply.writeNoException();
            reply.writeByte(state);
            return true;
         // A query for the interface descriptor is answered with the descriptor string alone,
         // without an exception header.
         case 1598968902:
            reply.writeString("anetwork.channel.aidl.ParcelableNetworkListener");
            return true;
         default:
            return super.onTransact(code, data, reply, flags);
         }
      }

      /**
       * Client-side implementation that forwards every call to mRemote and keeps no other state.
       */
      private static class Proxy implements ParcelableNetworkListener {
         private IBinder mRemote;

         Proxy(IBinder remote) {
            this.mRemote = remote;
         }

         public IBinder asBinder() {
            return this.mRemote;
         }

         public void a(DefaultProgressEvent event) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            try {
               _data.writeInterfaceToken("anetwork.channel.aidl.ParcelableNetworkListener");
               // Writes 1 followed by the event body, or only 0 for null, so the Stub knows
               // whether an event follows.
               if(event != null) {
                  _data.writeInt(1);
                  event.writeToParcel(_data, 0);
               } else {
                  _data.writeInt(0);
               }

               // Flags 0 make this a two-way call that waits for the reply; readException then
               // rethrows any exception the Stub reported.
               this.mRemote.transact(1, _data, _reply, 0);
               _reply.readException();
            } finally {
               // Both parcels are recycled even when transact or readException throws, which
               // returns them to the Parcel pool.
               _reply.recycle();
               _data.recycle();
            }

         }

         public void a(DefaultFinishEvent event) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            try {
               _data.writeInterfaceToken("anetwork.channel.aidl.ParcelableNetworkListener");
               if(event != null) {
                  _data.writeInt(1);
                  event.writeToParcel(_data, 0);
               } else {
                  _data.writeInt(0);
               }

               this.mRemote.transact(2, _data, _reply, 0);
               _reply.readException();
            } finally {
               _reply.recycle();
               _data.recycle();
            }

         }

         public boolean a(int statuscode, ParcelableHeader headerEvent) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            boolean _result;
            try {
               _data.writeInterfaceToken("anetwork.channel.aidl.ParcelableNetworkListener");
               _data.writeInt(statuscode);
               if(headerEvent != null) {
                  _data.writeInt(1);
                  headerEvent.writeToParcel(_data, 0);
               } else {
                  _data.writeInt(0);
               }

               this.mRemote.transact(3, _data, _reply, 0);
               _reply.readException();
               _result = 0 != _reply.readInt();
            } finally {
               _reply.recycle();
               _data.recycle();
            }

            return _result;
         }

         public void a(f_2 callback) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            try {
               _data.writeInterfaceToken("anetwork.channel.aidl.ParcelableNetworkListener");
               // A null callback is sent as a null binder.
               _data.writeStrongBinder(callback != null?callback.asBinder():null);
               this.mRemote.transact(4, _data, _reply, 0);
               _reply.readException();
            } finally {
               _reply.recycle();
               _data.recycle();
            }

         }

         public byte a() throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            byte _result;
            try {
               _data.writeInterfaceToken("anetwork.channel.aidl.ParcelableNetworkListener");
               this.mRemote.transact(5, _data, _reply, 0);
               _reply.readException();
               // The byte is read after the exception header, in the order the Stub wrote them.
               _result = _reply.readByte();
            } finally {
               _reply.recycle();
               _data.recycle();
            }

            return _result;
         }
      }
   }
}
