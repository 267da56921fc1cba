// Stand-in for OkGo's GetRequest (com.lzy.net:okgo, not served by any registry): a GET whose
// params go URL-encoded into the query string, after any query the url already has.
package com.lzy.okgo.request;

import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;

public class GetRequest<T> extends Request<T, GetRequest<T>> {

    public GetRequest(String url) {
        super(url);
    }

    @Override
    protected okhttp3.Request.Builder generateRequest() {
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
        return new okhttp3.Request.Builder().url(urlBuilder.build()).get();
    }
}
