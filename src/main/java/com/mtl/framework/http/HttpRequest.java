/*
 * Builds a POST request step by step and runs it on the manager's thread pool with
 * HttpURLConnection. execute writes the body chosen by the post or postJson mode and treats any
 * non-2xx status as a failure. It reads the reply as UTF-8 text and hands either the text or the
 * exception to the callback through deliver. Builder calls only set fields, so they must all come
 * before execute.
 */
package com.mtl.framework.http;

import android.os.Handler;
import android.os.Looper;

import com.mtl.framework.base.GsonUtil;
import com.mtl.framework.http.Enum.HttpThreadMode;
import com.mtl.framework.http.callback.StringCallback;
import com.mtl.framework.log.MLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP request. post() sends the params as a form, postJson() as a JSON object (or the text
 * given to addJsonStr). The callback runs on the main thread unless Async() or another thread
 * mode is chosen.
 */
public class HttpRequest {

    private final HttpManager mManager;
    private final Map<String, Object> mParams = new LinkedHashMap<>();
    private final Map<String, String> mHeaders = new HashMap<>();
    /**
     * Set by postJson. It chooses both the Content-Type and the body format, and defaults to
     * false, so a request set to neither mode is sent as a form.
     */
    private boolean mJson;
    /**
     * The raw JSON body. When set, it replaces the added params in JSON mode; form mode ignores
     * it.
     */
    private String mJsonStr;
    private String mUrl;
    private int mTimeoutSeconds = 10;
    private HttpThreadMode mThreadMode = HttpThreadMode.MAIN;

    HttpRequest(HttpManager manager) {
        mManager = manager;
    }

    public HttpRequest post() {
        mJson = false;
        return this;
    }

    public HttpRequest postJson() {
        mJson = true;
        return this;
    }

    public HttpRequest Async() {
        mThreadMode = HttpThreadMode.BACKGROUND;
        return this;
    }

    public HttpRequest httpThreadMode(HttpThreadMode threadMode) {
        mThreadMode = threadMode;
        return this;
    }

    public HttpRequest url(String url) {
        mUrl = url;
        return this;
    }

    public HttpRequest setTimeout(int seconds) {
        mTimeoutSeconds = seconds;
        return this;
    }

    public HttpRequest addParam(String key, Object value) {
        mParams.put(key, value);
        return this;
    }

    public HttpRequest addParams(Map<String, ?> params) {
        if (params != null) {
            mParams.putAll(params);
        }
        return this;
    }

    public HttpRequest addJsonStr(String json) {
        mJsonStr = json;
        return this;
    }

    public HttpRequest addHeaders(Map<String, String> headers) {
        if (headers != null) {
            mHeaders.putAll(headers);
        }
        return this;
    }

    public void execute(StringCallback callback) {
        mManager.mExecutor.execute(() -> {
            long status = -1;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
                // The timeout is in seconds and applies separately to connecting and to reading:
                // 10 gives 10000 ms for each.
                connection.setConnectTimeout(mTimeoutSeconds * 1000);
                connection.setReadTimeout(mTimeoutSeconds * 1000);
                // Every request is sent as a POST with a body, whichever mode is set.
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", mJson ? "application/json; charset=utf-8"
                        : "application/x-www-form-urlencoded; charset=utf-8");
                // Headers are set after Content-Type, and setRequestProperty overwrites, so a
                // Content-Type header given here replaces the one above.
                for (Map.Entry<String, String> header : mHeaders.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body().getBytes(StandardCharsets.UTF_8));
                }
                status = connection.getResponseCode();
                // A non-2xx status is thrown as an exception so it takes the onError path carrying
                // the real status.
                if (status < 200 || status >= 300) {
                    throw new IOException("HTTP " + status + " " + mUrl);
                }
                String response;
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, n);
                    }
                    response = bytes.toString("UTF-8");
                }
                // Copied into an effectively final local because the lambda cannot capture the
                // reassigned status. Failures before any response, such as a malformed URL or a
                // refused connection, leave it at -1.
                long code = status;
                // Progress is always passed as 1 and speed as 0.
                deliver(() -> callback.onResponse(response, code, 1, 0));
            } catch (Exception e) {
                MLog.e("HttpRequest | " + mUrl, e);
                long code = status;
                deliver(() -> callback.onError(e, code));
            }
        });
    }

    private String body() throws IOException {
        if (mJson) {
            return mJsonStr != null ? mJsonStr : GsonUtil.toJson(mParams);
        }
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, Object> param : mParams.entrySet()) {
            // Null values are dropped, and keys and values are URL-encoded: {a: "x y", b: null, c:
            // 1} becomes a=x+y&c=1, in insertion order.
            if (param.getValue() == null) {
                continue;
            }
            form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(param.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
        }
        return form.toString();
    }

    /**
     * MAIN posts the callback to the main looper; BACKGROUND runs it directly on the pool thread
     * that made the request.
     */
    private void deliver(Runnable runnable) {
        if (mThreadMode == HttpThreadMode.MAIN) {
            new Handler(Looper.getMainLooper()).post(runnable);
        } else {
            runnable.run();
        }
    }
}
