// Stand-in for OkGo's shared request base (com.lzy.net:okgo, not served by any registry): collects
// tag, cache settings, headers and params, then sends the request through okhttp3 and posts the
// outcome to the main thread. An HTTP 404 or 5xx answer goes to onError, any other answer to
// onSuccess; a request that got no answer is sent again up to OkGo's retry count.
package com.lzy.okgo.request;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Response;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.HttpUrl;

@SuppressWarnings({"unchecked", "rawtypes"})
public abstract class Request<T, R extends Request> {

    protected final String url;
    protected Object tag;
    protected String cacheKey;
    protected CacheMode cacheMode;
    protected final int retryCount;
    protected final Headers.Builder headers = new Headers.Builder();
    protected final HttpParams params = new HttpParams();

    protected Request(String url) {
        this.url = url;
        this.cacheKey = url;
        this.cacheMode = OkGo.getInstance().getCacheMode();
        this.retryCount = OkGo.getInstance().getRetryCount();
    }

    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    public R cacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
        return (R) this;
    }

    public R cacheMode(CacheMode cacheMode) {
        this.cacheMode = cacheMode;
        return (R) this;
    }

    /** Sets header key to value (replacing an earlier one); a null value is left out. */
    public R headers(String key, String value) {
        if (key != null && value != null) {
            headers.set(key, value);
        }
        return (R) this;
    }

    public R params(String key, String value, boolean... isReplace) {
        params.put(key, value, isReplace);
        return (R) this;
    }

    public R params(HttpParams httpParams) {
        params.put(httpParams);
        return (R) this;
    }

    /** The url with the params URL-encoded into its query, after any query it already has. */
    protected HttpUrl urlWithParams() {
        HttpUrl parsed = url == null ? null : HttpUrl.parse(url);
        if (parsed == null) {
            throw new IllegalArgumentException("unexpected url: " + url);
        }
        HttpUrl.Builder urlBuilder = parsed.newBuilder();
        for (Map.Entry<String, List<String>> entry : params.urlParamsMap.entrySet()) {
            for (String value : entry.getValue()) {
                urlBuilder.addQueryParameter(entry.getKey(), value);
            }
        }
        return urlBuilder.build();
    }

    /** The okhttp3 request with this request's url, params and body. */
    protected abstract okhttp3.Request.Builder generateRequest();

    private okhttp3.Request buildRequest() {
        okhttp3.Request.Builder builder = generateRequest()
                .headers(headers.build())
                .tag(tag);
        if (cacheMode == CacheMode.NO_CACHE) {
            builder.cacheControl(CacheControl.FORCE_NETWORK);
        }
        return builder.build();
    }

    public void execute(final Callback<T> callback) {
        okhttp3.Request request;
        try {
            request = buildRequest();
        } catch (IllegalArgumentException e) {
            deliver(callback, Response.<T>error(e, null), false);
            return;
        }
        OkGo.getInstance().getOkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            private int retried;

            @Override
            public void onFailure(Call call, IOException e) {
                if (!call.isCanceled() && retried < retryCount) {
                    retried++;
                    call.clone().enqueue(this);
                    return;
                }
                deliver(callback, Response.<T>error(e, null), false);
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                try {
                    int code = response.code();
                    if (code == 404 || code >= 500) {
                        deliver(callback, Response.<T>error(
                                new IOException("HTTP " + code + " " + response.message()), response), false);
                        return;
                    }
                    T body = callback.convertResponse(response);
                    deliver(callback, Response.success(body, response), true);
                } catch (Throwable t) {
                    deliver(callback, Response.<T>error(t, response), false);
                } finally {
                    response.close();
                }
            }
        });
    }

    private static <T> void deliver(final Callback<T> callback, final Response<T> response, final boolean success) {
        OkGo.getInstance().getDelivery().post(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    callback.onSuccess(response);
                } else {
                    callback.onError(response);
                }
            }
        });
    }
}
