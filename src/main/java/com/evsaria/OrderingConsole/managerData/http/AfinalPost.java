/*
 * Sends one signed POST through afinal's FinalHttp as soon as an instance is constructed. post
 * takes a command name from url, formats the current time, and hashes both into the Sig header,
 * which is sent along with ReqTime, Pubkey and deviceCode. The success body and the failure
 * message are both put in a Message bundle under "json" and passed to handleMessage. handleMessage
 * returns false here, so a subclass can override it to read the reply.
 */
package com.evsaria.OrderingConsole.managerData.http;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.evsaria.OrderingConsole.Utils.AppContext;

import java.text.SimpleDateFormat;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

/**
 * Afinal封装的网络请求类型.
 */
public class AfinalPost implements Handler.Callback {

    private AjaxParams params;
    private String url;
    private int errCount;

    public AfinalPost(String url, AjaxParams params) {
        this.url = url;
        this.params = params;
        errCount = 0;
        // The request starts inside the constructor; no separate call is needed.
        post();
    }

    private void post() {
        long time = System.currentTimeMillis();
        String cmd = getcmd(url);
        String timString = timeFormat(time);
        String sig = getSig(cmd, timString);
        FinalHttp post = new FinalHttp();// 实例化一个post
        // ReqTime carries the raw milliseconds, and Sig is built from the same instant in another
        // layout, so both describe one moment.
        post.addHeader("ReqTime", String.valueOf(time));
        post.addHeader("Pubkey", AppContext.pubkey);
        post.addHeader("deviceCode", AppContext.mac);
        post.addHeader("Sig", sig);
        // The body is posted to Constants.synchronous. url is used only to derive cmd for the
        // signature.
        post.post(Constants.synchronous, params, new AjaxCallBack<String>() {
            // 这里把Object转成了String类型，方便最后解析成json对象

            @Override
            public void onSuccess(String s) {
                super.onSuccess(s);
                // 当服务器成功相应的操作
                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("json", s);// 这里的json不是json对象，只是字符串的键名
                message.setData(bundle);
                // handleMessage is called directly, not sent through a Handler queue.
                handleMessage(message);
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                // 通信失败的操作，把错误信息返回
                super.onFailure(t, errorNo, strMsg);
                Message message = new Message();
                Bundle bundle = new Bundle();
                // strMsg is stored under the same key as a success body, so a handler cannot tell
                // success from failure by the key.
                bundle.putString("json", strMsg);
                message.setData(bundle);
                handleMessage(message);
            }

            @Override
            public void onLoading(long count, long current) {
                // 周期返回数据大小以及当前传输的进度
                super.onLoading(count, current);
            }

        });
    }

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    public String getcmd(String url) {
        // Returns the text between the last slash and the last dot, so .../api/getOrder.do gives
        // getOrder. substring throws if there is no dot after the last slash.
        return url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf("."));
    }

    public String timeFormat(long time) {
        // The fields come in the order month, minute, year, second, day, hour, giving 2+2+4+2+2+2
        // = 14 digits.
        SimpleDateFormat sdf = new SimpleDateFormat("MMmmyyyyssddHH");
        return sdf.format(time);
    }

    public String getSig(String cmd, String strtime) {
        // Sig is the trimmed MD5 of cmd, then a fixed string, then the formatted time.
        return MD5.getMD5(cmd + "YOUR_SIG_SECRET" + strtime)
                .toString().trim();
    }
}
