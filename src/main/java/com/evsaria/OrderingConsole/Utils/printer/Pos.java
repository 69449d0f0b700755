/*
 * Binds to an external payment service over AIDL and sends it a cash-payment request built as
 * JSON. conn binds once, and the connection callback later stores the service stub in the static
 * mICloudPay. posPay reads that stub, so it does nothing until the callback has arrived, and it
 * makes the remote call on a new thread. duan unbinds, clears the stub and resets the bound flag
 * so that conn can bind again.
 */
package com.evsaria.OrderingConsole.Utils.printer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.evsaria.OrderingConsole.Utils.Arith;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.unionpay.CloudPosPaymentClient.aidl.ICloudPay;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;


public class Pos implements Handler.Callback{
    Context context;

    public Pos(Context context) {
        this.context = context;
    }

    private ServiceConnection serviceConnection;
    public static ICloudPay mICloudPay;

    /**
     * Stops conn from binding twice; it is set as soon as bindService is called, before the
     * service has actually connected.
     */
    private boolean isBind;
    public void conn(Context context) {
        if (isBind) {
            return;
        }
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // asInterface may return null, and the log reports either case; the result is
                // stored as is, including null.
                ICloudPay stub = ICloudPay.Stub.asInterface(service);
                Log.i("1234", "msg:" + (stub != null ? "绑定成功" : "绑定失败"));
                mICloudPay = stub;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        if (context==null) {
            LogAndToast.i("ccccccccccccccccc");
        }else {
            if (!isBind){
                // The intent names the service by its interface name and is limited to the payment
                // client's package, which an explicit service bind needs.
                context.bindService(new Intent(ICloudPay.class.getName()).setPackage("com.unionpay.CloudPosPaymentClient"), serviceConnection, Context.BIND_AUTO_CREATE);
                isBind=true;
            }
        }
    }

    String money;
    public void posPay(String money) {
    // Takes a local copy of the static stub, so a later duan that clears the field does not affect
    // this request.
    final ICloudPay cloudPay = mICloudPay;
    if (cloudPay == null) {
        Log.i("1234", "未绑定");
        return;
    }
    // Stored in a field because test() reads it on the worker thread to build the amount.
    this.money=money;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String ssss="";
                try {
                    Log.i("1234", "绑定:\r\n" + test());
                    // test() is called twice, once for the log and once for the request, so the
                    // two JSON strings can differ in their time fields.
                    ssss = cloudPay.payCash(test());
                    Log.i("1234", "ssss:\r\n" + ssss);

                    Message message=new Message();
                    message.obj=ssss;
                    // handleMessage is called directly on the worker thread, not through a
                    // Handler, and it returns false without using the result.
                    handleMessage(message);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
   /**
    * Call this only after conn has bound; it resets isBind so that a later conn binds again.
    */
   public void duan(Context context){
       context.unbindService(serviceConnection);
       Pos.mICloudPay = null;
       isBind=false;
   }

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }
    private String test() {
        // The date and the time both come from one Calendar snapshot, so they describe the same
        // instant.
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMdd");
        String reqTransDate = simpleDateFormat.format(calendar.getTime());
        SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("HHmmss");
        String reqTransTime = simpleDateFormat2.format(calendar.getTime());
        JSONObject jsonObj = new JSONObject();

        double d= Arith.round(Double.parseDouble(money),2);
        // The amount is converted to cents with Math.round. For example, 12.5 becomes 1250, which
        // the format turns into the 12-digit string 000000001250. A money string that is not a
        // number throws NumberFormatException at parseDouble.
        int i=(int) Math.round(d* 100);
        StringBuffer stringBuffer2=new StringBuffer();
        String s= String.format("%1$012d", i);

        Log.i("1234","  ddd  "+s);
        try {
            jsonObj.put("AppID", "123456");
            jsonObj.put("AppName", "示例点餐系统");
            jsonObj.put("TransType", "1");
            jsonObj.put("TransAmount", s);
            jsonObj.put("TransIndexCode", "1384479561723");
            jsonObj.put("ReqTransDate", reqTransDate);
            jsonObj.put("ReqTransTime", reqTransTime);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonReq = jsonObj.toString();
        return jsonReq;
    }
}
