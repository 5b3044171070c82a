/*
 * Defines the Binder contract for the billing service's five calls, and both ends of its wire
 * format. Stub.asInterface returns the local object when the binder is in this process; otherwise
 * it wraps the binder in a Proxy. Proxy packs each call into a Parcel, and Stub.onTransact on the
 * service side unpacks it in the same field order and dispatches to the abstract methods. Both
 * sides share the descriptor token, the transaction codes and the writeBundle/readBundle null-flag
 * encoding, so any change to argument order or codes must be made on both sides together.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Google Play in-app billing (v3) service interface, written by hand in the shape the AIDL compiler
 * gives: the interface, a Stub for the service side and a Proxy for the client side.
 */
public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    /**
     * Service-side base: an implementation extends Stub, fills in the five methods and is handed
     * out as the binder, and remote calls reach it through onTransact.
     */
    abstract class Stub extends Binder implements IInAppBillingService {

        /**
         * The token written first by every Proxy call; if it differs from the one the receiving
         * side expects, enforceInterface throws a SecurityException.
         */
        static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
        /**
         * The codes are consecutive from FIRST_CALL_TRANSACTION, and onTransact treats any code
         * between the first and the last as one of these five, so a new call must be added at the
         * end and the range check widened.
         */
        static final int TRANSACTION_isBillingSupported = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getSkuDetails = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getBuyIntent = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getPurchases = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_consumePurchase = IBinder.FIRST_CALL_TRANSACTION + 4;

        public Stub() {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface in
            // asInterface find it, so in-process callers skip the Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder living in this process yields the service object
         * itself, so calls are plain method calls with no parceling; any other binder is wrapped
         * in a new Proxy each time.
         */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) return (IInAppBillingService) local;
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION is the platform's descriptor query; it carries no arguments
            // and is answered before enforceInterface.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside the five go to Binder's own handling, which returns false for codes it
            // does not know.
            if (code < TRANSACTION_isBillingSupported || code > TRANSACTION_consumePurchase) {
                return super.onTransact(code, data, reply, flags);
            }
            // Every call starts with the token, api version and package name, in the order
            // Proxy.call writes them; the token is checked before any argument is read.
            data.enforceInterface(DESCRIPTOR);
            int apiVersion = data.readInt();
            String packageName = data.readString();
            switch (code) {
                case TRANSACTION_isBillingSupported: {
                    int result = isBillingSupported(apiVersion, packageName, data.readString());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getSkuDetails: {
                    String type = data.readString();
                    // The skus bundle follows the type string and is decoded through readBundle's
                    // presence flag.
                    Bundle result = getSkuDetails(apiVersion, packageName, type, readBundle(data));
                    reply.writeNoException();
                    writeBundle(reply, result);
                    return true;
                }
                case TRANSACTION_getBuyIntent: {
                    // Fields are read in the order Proxy writes them: sku, type, then
                    // developerPayload.
                    String sku = data.readString();
                    String type = data.readString();
                    Bundle result = getBuyIntent(apiVersion, packageName, sku, type, data.readString());
                    reply.writeNoException();
                    writeBundle(reply, result);
                    return true;
                }
                case TRANSACTION_getPurchases: {
                    String type = data.readString();
                    Bundle result = getPurchases(apiVersion, packageName, type, data.readString());
                    reply.writeNoException();
                    writeBundle(reply, result);
                    return true;
                }
                // Only TRANSACTION_consumePurchase can reach here, since the range check above
                // lets through just the five codes.
                default: {
                    int result = consumePurchase(apiVersion, packageName, data.readString());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
            }
        }

        /**
         * Writes an int flag, 0 for null and 1 otherwise, followed by the bundle, so a null bundle
         * survives the trip; readBundle must read the same flag.
         */
        static void writeBundle(Parcel p, Bundle b) {
            if (b == null) {
                p.writeInt(0);
            } else {
                p.writeInt(1);
                b.writeToParcel(p, 0);
            }
        }

        static Bundle readBundle(Parcel p) {
            return p.readInt() != 0 ? Bundle.CREATOR.createFromParcel(p) : null;
        }

        /**
         * Client side: each method goes through call, then reads its one result with readInt or
         * readBundle, which recycle the reply parcel.
         */
        private static class Proxy implements IInAppBillingService {

            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /** Writes the token, api version, package name and the given strings; then the bundle if any. */
            private Parcel call(int code, int apiVersion, String packageName, String[] args, Bundle bundle)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    for (String s : args) data.writeString(s);
                    // Only getSkuDetails carries a bundle; for the other codes the bundle argument
                    // is ignored, matching what onTransact reads.
                    if (code == TRANSACTION_getSkuDetails) writeBundle(data, bundle);
                    // With flags 0 the call is not one-way, so transact blocks until the service
                    // has written the reply.
                    mRemote.transact(code, data, reply, 0);
                    // readException rethrows an exception that the service side reported; on
                    // success the reply is left positioned at the result.
                    reply.readException();
                } catch (RemoteException | RuntimeException e) {
                    // On failure the reply is recycled here because it never reaches a caller; on
                    // success it passes to the caller, who must recycle it.
                    reply.recycle();
                    throw e;
                } finally {
                    // The request parcel is recycled on every path.
                    data.recycle();
                }
                return reply;
            }

            /**
             * Recycles the reply even if the read throws, so each reply returned by call is
             * released once.
             */
            private int readInt(Parcel reply) {
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            private Bundle readBundle(Parcel reply) {
                try {
                    return Stub.readBundle(reply);
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
                return readInt(call(TRANSACTION_isBillingSupported, apiVersion, packageName, new String[]{type}, null));
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
                    throws RemoteException {
                return readBundle(call(TRANSACTION_getSkuDetails, apiVersion, packageName, new String[]{type}, skusBundle));
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                       String developerPayload) throws RemoteException {
                return readBundle(call(TRANSACTION_getBuyIntent, apiVersion, packageName,
                        new String[]{sku, type, developerPayload}, null));
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
                    throws RemoteException {
                return readBundle(call(TRANSACTION_getPurchases, apiVersion, packageName,
                        new String[]{type, continuationToken}, null));
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
                    throws RemoteException {
                return readInt(call(TRANSACTION_consumePurchase, apiVersion, packageName,
                        new String[]{purchaseToken}, null));
            }
        }
    }
}
