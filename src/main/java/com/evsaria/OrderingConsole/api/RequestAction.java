package com.evsaria.OrderingConsole.api;

import android.app.Activity;
import android.os.Message;

import com.evsaria.OrderingConsole.Utils.AppContext;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.managerData.http.AsyncHttp;
import com.evsaria.OrderingConsole.managerData.info.TaskInfo;
import com.koushikdutta.async.http.body.MultipartFormDataBody;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Runs an ApiParam TaskInfo against the cloud: a signed multipart POST to its full URL, sent by
 * AsyncHttp. The callbacks all run on the UI thread: onStart before sending, Response with the
 * reply parsed as a JSON object, onClientError when the request cannot be sent or the reply is
 * not a JSON object (a network failure is only logged, as AsyncHttp does). TaskInfo.cacheOpened is not used (every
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
        new AsyncHttp(url, body) {
            @Override
            public boolean handleMessage(Message msg) {
                String s = msg.getData().getString("json");
                try {
                    JSONObject json = new JSONObject(s);
                    activity.runOnUiThread(() -> jou.Response(json));
                } catch (JSONException je) {
                    LogAndToast.i("not JSON from " + url + ":\n" + s);
                    activity.runOnUiThread(jou::onClientError);
                }
                return true;
            }
        };
    }
}
