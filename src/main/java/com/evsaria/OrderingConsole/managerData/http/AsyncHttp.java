/*
 * Sends one signed multipart POST to url through the AndroidAsync client. The constructor starts
 * it unless AppContext.mac holds the 获取mac失败 marker. The headers follow AfinalPost's scheme,
 * except that deviceCode has its colons removed, and the signature comes from getcmd, timeFormat
 * and getSig. On completion, UIUtils.stopPD is called, then the UTF-8 reply body or the exception
 * text is wrapped in a Message under "json" and handed to handleMessage. handleMessage returns
 * false here, so a subclass can override it.
 */
package com.evsaria.OrderingConsole.managerData.http;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.body.MultipartFormDataBody;
import com.evsaria.OrderingConsole.Utils.AppContext;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.Utils.UIUtils;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;

/**
 * AsyncHttp post 数据传输
 */
public class AsyncHttp implements Handler.Callback {

    private MultipartFormDataBody body;
    private String url;
    private int errCount;

    public AsyncHttp(String url, MultipartFormDataBody body) {
        this.url = url;
        this.body = body;
        errCount = 0;
        // No request is made while the MAC is the failure marker. The object is still built but
        // stays idle.
        if (!AppContext.mac.equals("获取mac失败")) {
            post();
        }
    }

    public void post() {
        long time = System.currentTimeMillis();
        String cmd = getcmd(url);
        String timString = timeFormat(time);
        String sig = getSig(cmd, timString);
        AsyncHttpPost post = new AsyncHttpPost(url);
        post.addHeader("ReqTime", String.valueOf(time));
        post.addHeader("Pubkey", AppContext.pubkey);
        // Colons are stripped, so aa:bb:cc:dd:ee:ff is sent as aabbccddeeff. The log line below
        // prints the MAC unchanged.
        post.addHeader("deviceCode", AppContext.mac.replace(":", ""));
        post.addHeader("Sig", sig);
        LogAndToast.i("post:\n" + AppContext.mac + " " + String.valueOf(time) + "  orderingmanager  "
                + sig + "\n" + url);
        post.setBody(body);
        // executeByteBufferList collects the whole body before onCompleted runs. Then either e is
        // set or byteBufferList holds the response.
        AsyncHttpClient.getDefaultInstance().executeByteBufferList(post,
                new AsyncHttpClient.DownloadCallback() {

                    @Override
                    public void onCompleted(Exception e,
                                            AsyncHttpResponse asyncHttpResponse,
                                            ByteBufferList byteBufferList) {
                        // Called first, on both the error path and the success path.
                        UIUtils.stopPD();
                        // A network error reaches handleMessage as its text under "json", as
                        // AfinalPost's onFailure does. It is not posted again: the server may
                        // already have applied it.
                        if (e != null) {
                            e.printStackTrace();
                            Message message = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putString("json", e.toString());
                            message.setData(bundle);
                            handleMessage(message);
                            LogAndToast.d("\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\u7f51\u7edc\u5931\u8d25\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01");
                        } else {
                            try {
                                // Copies all remaining bytes into one array and decodes them as
                                // UTF-8.
                                byte[] bytes = byteBufferList.getAllByteArray();
                                String s = new String(bytes, "utf-8");
                                Message message = new Message();
                                Bundle bundle = new Bundle();
                                bundle.putString("json", s);// 这里的json不是json对象，只是字符串的键名
                                message.setData(bundle);
                                handleMessage(message);
                            } catch (UnsupportedEncodingException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                });
    }

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    public String getcmd(String url) {
        // When the last slash comes after the last dot, as in a url ending /api/order, the whole
        // last segment is the command: order. Otherwise the extension is dropped, so /api/order.do
        // also gives order.
        int pointIndex = url.lastIndexOf(".");
        int lastIndex = url.lastIndexOf("/");
        return (lastIndex > pointIndex) ? url.substring(url.lastIndexOf("/") + 1) : url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf("."));
    }

    public String timeFormat(long time) {
        SimpleDateFormat sdf = new SimpleDateFormat("MMmmyyyyssddHH");
        return sdf.format(time);
    }

    public String getSig(String cmd, String strtime) {
        // Uses the same formula as AfinalPost.getSig, so both clients sign a command in the same
        // way.
        return MD5.getMD5(cmd + "YOUR_SIG_SECRET" + strtime)
                .toString().trim();
    }

    private void retry() {
        if (errCount < 1) {
            LogAndToast.i("网络超时，正在进行第 " + errCount + " 次重试\n url:" + url);
            post();
        } else {
            OtherUtil.stopPD();
        }
    }

}
