// Stand-in for Google Play's in-app billing service interface. No billing service binds here.
package com.android.vending.billing;

import android.os.IBinder;
import android.os.IInterface;

public interface IInAppBillingService extends IInterface {

    abstract class Stub {
        /**
         * Wraps any non-null binder without querying it, and the interface here declares no
         * billing calls. In Google Play's AIDL, asInterface returns a proxy whose methods call the
         * billing service.
         */
        public static IInAppBillingService asInterface(final IBinder binder) {
            return binder == null ? null : new IInAppBillingService() {
                @Override
                public IBinder asBinder() {
                    return binder;
                }
            };
        }
    }
}
