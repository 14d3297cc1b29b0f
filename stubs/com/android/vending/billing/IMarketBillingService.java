/*
 * Stand-in for Google Play's in-app billing v2 service interface
 * (com.android.vending.billing.IMarketBillingService, generated from Google's AIDL file, not on
 * Maven Central), written in the Java form AIDL gives, with its one method. Stub answers
 * asInterface with the local interface only (the service runs in-process here); the billing
 * service behind it is a separate stand-in (MarketBillingServiceStandIn).
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface {

	public static abstract class Stub extends Binder implements IMarketBillingService {

		private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/** The local interface behind obj, or null if obj is null or not a local billing service. */
		public static IMarketBillingService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IMarketBillingService) {
				return (IMarketBillingService) iin;
			}
			// A binder without a local billing interface gives null in this stub, unlike
			// AIDL-generated code, which wraps it in a Proxy for cross-process calls.
			return null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}

	Bundle sendBillingRequest(Bundle bundle) throws RemoteException;
}
