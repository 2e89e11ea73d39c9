/*
 * Defines a Binder interface with checkConn() and sendMessage(id, text), in the same AIDL layout.
 * A Proxy writes the token and arguments, makes a synchronous transact, and rethrows any exception
 * in the reply. The Stub's onTransact checks the token, reads the arguments back in the same
 * order, and calls the subclass's implementation. asInterface returns the local Stub when there is
 * one, and otherwise a Proxy; Default does nothing in either call.
 */
package com.qihoo.pushsdk.cx;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILocalInterface extends IInterface {
	public static abstract class Stub extends Binder implements
			ILocalInterface {
		private static class Proxy implements ILocalInterface {
			/**
			 * One static slot shared by all proxies, used only when the remote side does not
			 * handle a transaction.
			 */
			public static ILocalInterface sDefaultImpl;
			private IBinder mRemote;

			Proxy(IBinder remote) {
				this.mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return this.mRemote;
			}

			@Override
			public void checkConn() throws RemoteException {
				// The finally block recycles both parcels whether the call succeeds or throws.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					boolean _status = this.mRemote.transact(
							TRANSACTION_checkConn, _data, _reply, 0);
					// If transact returns false and a default implementation is set, the call goes
					// there and returns early; otherwise readException rethrows any error from the
					// remote side.
					if (!_status
							&& ILocalInterface.Stub.getDefaultImpl() != null) {
						ILocalInterface.Stub.getDefaultImpl().checkConn();
						return;
					}
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}

			}

			@Override
			public void sendMessage(long id, String text) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The long id is written before the text; onTransact reads them back in this
					// same order, and changing the order on only one side breaks the call.
					_data.writeLong(id);
					_data.writeString(text);
					boolean _status = this.mRemote.transact(
							TRANSACTION_sendMessage, _data, _reply, 0);
					if (!_status
							&& ILocalInterface.Stub.getDefaultImpl() != null) {
						ILocalInterface.Stub.getDefaultImpl().sendMessage(id,
								text);
						return;
					}
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}

			}
		}

		private static final String DESCRIPTOR = "com.qihoo.pushsdk.cx.ILocalInterface";
		/**
		 * Both sides use these codes to identify which method a transaction calls.
		 */
		static final int TRANSACTION_checkConn = 1;
		static final int TRANSACTION_sendMessage = 2;

		public Stub() {
			// attachInterface lets queryLocalInterface return this object to callers in the same
			// process.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A null binder gives null, a binder in this process gives the Stub itself, and any other
		 * binder is wrapped in a new Proxy.
		 */
		public static ILocalInterface asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if ((iin != null) && (iin instanceof ILocalInterface)) {
				return (ILocalInterface) iin;
			}
			return new Proxy(obj);
		}

		/**
		 * The implementation that a Proxy calls when the remote does not handle a transaction;
		 * only the first one set is kept.
		 */
		public static boolean setDefaultImpl(ILocalInterface impl) {
			if (Proxy.sDefaultImpl != null || impl == null) {
				return false;
			}
			Proxy.sDefaultImpl = impl;
			return true;
		}

		public static ILocalInterface getDefaultImpl() {
			return Proxy.sDefaultImpl;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_checkConn: {
				// A parcel whose interface token is not DESCRIPTOR makes enforceInterface throw
				// SecurityException, so checkConn is not called.
				data.enforceInterface(DESCRIPTOR);
				this.checkConn();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_sendMessage: {
				data.enforceInterface(DESCRIPTOR);
				long _arg0 = data.readLong();
				String _arg1 = data.readString();
				this.sendMessage(_arg0, _arg1);
				reply.writeNoException();
				return true;
			}
			default: {
				// Codes not listed above, including Binder's own codes, go to the superclass.
				return super.onTransact(code, data, reply, flags);
			}
			}
		}
	}

	/**
	 * A no-op fallback whose asBinder returns null.
	 */
	public static class Default implements ILocalInterface {
		@Override
		public void checkConn() {
		}

		@Override
		public void sendMessage(long id, String text) {
		}

		@Override
		public IBinder asBinder() {
			return null;
		}
	}

	public void checkConn() throws RemoteException;

	public void sendMessage(long id, String text) throws RemoteException;
}
