/*
 * Defines a Binder interface with two calls, check() and start(activityName, appInfo), in the
 * usual AIDL layout. Proxy is the client side: each call writes the interface token and its
 * arguments into a Parcel, makes a synchronous transact, and rethrows any exception recorded in
 * the reply. Stub is the service side: onTransact checks the token, reads the arguments in the
 * same order they were written, and calls the subclass's implementation. asInterface chooses
 * between a local Stub and a Proxy, and Default is an implementation that does nothing.
 */
package com.qihoo.pushsdk.cx;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICheckInterface extends IInterface {
	public static abstract class Stub extends Binder implements
			ICheckInterface {
		private static class Proxy implements ICheckInterface {
			/**
			 * One static slot shared by every proxy; it is used only when transact reports that
			 * the remote did not handle the call.
			 */
			public static ICheckInterface sDefaultImpl;
			private IBinder mRemote;

			Proxy(IBinder remote) {
				this.mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return this.mRemote;
			}

			@Override
			public void check() throws RemoteException {
				// Both parcels are recycled in the finally block, even when transact or
				// readException throws.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					boolean _status = this.mRemote.transact(TRANSACTION_check,
							_data, _reply, 0);
					// A false result from transact sends the call to the default implementation,
					// if one is set; with no default set, the reply is checked as usual.
					if (!_status && ICheckInterface.Stub.getDefaultImpl() != null) {
						ICheckInterface.Stub.getDefaultImpl().check();
						return;
					}
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}

			}

			@Override
			public void start(String activityName, String appInfo) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The write order, activityName then appInfo, must match the reads in
					// onTransact.
					_data.writeString(activityName);
					_data.writeString(appInfo);
					boolean _status = this.mRemote.transact(TRANSACTION_start,
							_data, _reply, 0);
					if (!_status && ICheckInterface.Stub.getDefaultImpl() != null) {
						ICheckInterface.Stub.getDefaultImpl().start(activityName, appInfo);
						return;
					}
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}

			}
		}

		private static final String DESCRIPTOR = "com.qihoo.pushsdk.cx.ICheckInterface";
		/**
		 * Proxy and onTransact must use the same codes; a mismatch makes calls go to the wrong
		 * method or fall through to the default branch.
		 */
		static final int TRANSACTION_check = 1;
		static final int TRANSACTION_start = 2;

		public Stub() {
			// Registers this object under DESCRIPTOR, so that queryLocalInterface finds it when
			// the caller is in the same process.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns the Stub itself when obj lives in this process, and otherwise wraps obj in a
		 * Proxy; a null binder gives null.
		 */
		public static ICheckInterface asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if ((iin != null) && (iin instanceof ICheckInterface)) {
				return (ICheckInterface) iin;
			}
			return new Proxy(obj);
		}

		/**
		 * The implementation that a Proxy calls when the remote does not handle a transaction;
		 * only the first one set is kept.
		 */
		public static boolean setDefaultImpl(ICheckInterface impl) {
			if (Proxy.sDefaultImpl != null || impl == null) {
				return false;
			}
			Proxy.sDefaultImpl = impl;
			return true;
		}

		public static ICheckInterface getDefaultImpl() {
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
				case TRANSACTION_check: {
					// enforceInterface throws SecurityException when the parcel's token is not
					// DESCRIPTOR, so the method is not called.
					data.enforceInterface(DESCRIPTOR);
					this.check();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_start: {
					data.enforceInterface(DESCRIPTOR);
					String _arg0 = data.readString();
					String _arg1 = data.readString();
					this.start(_arg0 , _arg1);
					reply.writeNoException();
					return true;
				}
				default: {
					// Any other code goes to Binder's own handling.
					return super.onTransact(code, data, reply, flags);
				}
			}
		}
	}

	/**
	 * Does nothing in either call, and asBinder returns null; it can be passed to setDefaultImpl
	 * as a fallback.
	 */
	public static class Default implements ICheckInterface {
		@Override
		public void check() {
		}

		@Override
		public void start(String activityName, String appInfo) {
		}

		@Override
		public IBinder asBinder() {
			return null;
		}
	}

	public void check() throws RemoteException;

	public void start(String activityName, String appInfo) throws RemoteException;
}
