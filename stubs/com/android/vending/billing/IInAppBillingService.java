/*
 * Stand-in for Google Play's in-app billing v3 service interface
 * (com.android.vending.billing.IInAppBillingService, generated from Google's AIDL file, not on
 * Maven Central), written in the Java form AIDL gives, with the methods the app calls. Stub
 * answers asInterface with the local interface only (the service runs in-process here); the
 * billing service behind it is a separate stand-in.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

	public static abstract class Stub extends Binder implements IInAppBillingService {

		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/** The local interface behind obj, or null if obj is null or not a local billing service. */
		public static IInAppBillingService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IInAppBillingService) {
				return (IInAppBillingService) iin;
			}
			// A binder from another process gives null in this stub, unlike the AIDL-generated
			// Stub, which wraps it in a Proxy that forwards calls through transact.
			return null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;
}
