// Stand-in for the UnionPay cloud-POS payment service AIDL interface (com.unionpay.CloudPosPaymentClient.aidl.ICloudPay).
// It never reaches a payment service: the local implementation answers every payCash with a
// declined reply ({"RespCode":"99",...}); only a test calling Stub.answerPaid(true) makes it
// answer paid ({"RespCode":"00",...}). The last request JSON is kept in Stub.lastRequest.
package com.unionpay.CloudPosPaymentClient.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

public interface ICloudPay extends IInterface {

    String payCash(String request) throws RemoteException;

    abstract class Stub extends Binder implements ICloudPay {
        private static final String DESCRIPTOR = "com.unionpay.CloudPosPaymentClient.aidl.ICloudPay";
        private static volatile boolean paid;
        public static volatile String lastRequest;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** Test hook: whether the stand-in answers paid. Off by default. */
        public static void answerPaid(boolean answer) {
            paid = answer;
        }

        /**
         * Null for a null binder; our own Stub when the binder is local; otherwise the local
         * stand-in (there is no proxy to a remote service).
         */
        public static ICloudPay asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ICloudPay) {
                return (ICloudPay) local;
            }
            return new Stub() {
                @Override
                public String payCash(String request) {
                    lastRequest = request;
                    JSONObject reply = new JSONObject();
                    try {
                        reply.put("RespCode", paid ? "00" : "99");
                        reply.put("RespDesc", paid ? "交易成功" : "交易未完成（未支付）");
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                    return reply.toString();
                }
            };
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
