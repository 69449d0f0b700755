package com.evsaria.OrderingConsole.api;

import android.app.Activity;

import com.evsaria.OrderingConsole.Utils.AppContext;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.managerData.http.AsyncHttp;
import com.evsaria.OrderingConsole.managerData.info.TaskInfo;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.body.MultipartFormDataBody;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Runs an ApiParam TaskInfo against the cloud: a signed multipart POST to its full URL, sent the
 * way AsyncHttp sends it. The callbacks all run on the UI thread: onStart before sending,
 * Response with the reply parsed as a JSON object, onClientError when the request cannot be sent,
 * fails on the network, or the reply is not a JSON object. TaskInfo.cacheOpened is not used (every
 * ApiParam request turns it off).
 */
public class RequestAction {

    public interface IJSONtoObjectUtil {
        void onStart();

        void Response(JSONObject json);

        void onClientError();
    }

    private final Activity activity;

    public RequestAction(Activity activity) {
        this.activity = activity;
    }

    public void Request(TaskInfo taskInfo, final IJSONtoObjectUtil jou) {
        activity.runOnUiThread(jou::onStart);
        String url = taskInfo.getRequestAction();
        MultipartFormDataBody body = new MultipartFormDataBody();
        for (Map.Entry<String, Object> param : taskInfo.getParams().entrySet()) {
            Object value = param.getValue();
            body.addStringPart(param.getKey(), value == null ? "" : value.toString());
        }
        // AsyncHttp sends nothing without a MAC, so neither does this.
        if (AppContext.mac.equals("获取mac失败")) {
            activity.runOnUiThread(jou::onClientError);
            return;
        }
        // AsyncHttp's constructor calls post(); this post() keeps its URL, body, headers and
        // signature but also reports failures, which AsyncHttp only logs.
        new AsyncHttp(url, body) {
            @Override
            public void post() {
                long time = System.currentTimeMillis();
                AsyncHttpPost post = new AsyncHttpPost(url);
                post.addHeader("ReqTime", String.valueOf(time));
                post.addHeader("Pubkey", AppContext.pubkey);
                post.addHeader("deviceCode", AppContext.mac.replace(":", ""));
                post.addHeader("Sig", getSig(getcmd(url), timeFormat(time)));
                post.setBody(body);
                LogAndToast.i("post:\n" + url + "\n" + taskInfo.getParams());
                AsyncHttpClient.getDefaultInstance().executeByteBufferList(post,
                        new AsyncHttpClient.DownloadCallback() {
                            @Override
                            public void onCompleted(Exception e, AsyncHttpResponse response,
                                                    ByteBufferList result) {
                                if (e != null) {
                                    e.printStackTrace();
                                    activity.runOnUiThread(jou::onClientError);
                                    return;
                                }
                                String s = new String(result.getAllByteArray(), StandardCharsets.UTF_8);
                                try {
                                    JSONObject json = new JSONObject(s);
                                    activity.runOnUiThread(() -> jou.Response(json));
                                } catch (JSONException je) {
                                    LogAndToast.i("not JSON from " + url + ":\n" + s);
                                    activity.runOnUiThread(jou::onClientError);
                                }
                            }
                        });
            }
        };
    }
}
