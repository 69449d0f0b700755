// Stand-in for afinal's FinalHttp: form-encoded POST over HttpURLConnection on a pool of 3 threads (as afinal's), callbacks on the main thread.
package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FinalHttp {

    private static final int TIMEOUT_MS = 10000;
    private static final ExecutorService POOL = Executors.newFixedThreadPool(3, r -> {
        Thread thread = new Thread(r, "FinalHttp");
        thread.setDaemon(true);
        return thread;
    });

    private final Map<String, String> headers = new LinkedHashMap<>();

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /** A 2xx answer goes to onSuccess(body); any other status or an IO error goes to onFailure. */
    public void post(String url, AjaxParams params, AjaxCallBack<String> callBack) {
        Handler main = new Handler(Looper.getMainLooper());
        Map<String, String> requestHeaders = new LinkedHashMap<>(headers);
        byte[] body = (params == null ? "" : params.getParamString()).getBytes(StandardCharsets.UTF_8);
        // Each request is sent once and no onStart callback is made; afinal's client retries
        // failed requests and calls onStart when a request begins.
        POOL.execute(() -> {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(TIMEOUT_MS);
                conn.setReadTimeout(TIMEOUT_MS);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                for (Map.Entry<String, String> e : requestHeaders.entrySet()) {
                    conn.setRequestProperty(e.getKey(), e.getValue());
                }
                conn.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
                int code = conn.getResponseCode();
                String text = read(code < 400 ? conn.getInputStream() : conn.getErrorStream());
                if (code >= 200 && code < 300) {
                    main.post(() -> callBack.onSuccess(text));
                } else {
                    String msg = text.isEmpty() ? conn.getResponseMessage() : text;
                    IOException error = new IOException("HTTP " + code + " from " + url);
                    main.post(() -> callBack.onFailure(error, code, msg));
                }
            } catch (IOException e) {
                main.post(() -> callBack.onFailure(e, 0, e.toString()));
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        });
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = input.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
