// Stand-in for OkGo's GetRequest (com.lzy.net:okgo, not served by any registry): a GET whose
// params go URL-encoded into the query string, after any query the url already has.
package com.lzy.okgo.request;

public class GetRequest<T> extends Request<T, GetRequest<T>> {

    public GetRequest(String url) {
        super(url);
    }

    @Override
    protected okhttp3.Request.Builder generateRequest() {
        return new okhttp3.Request.Builder().url(urlWithParams()).get();
    }
}
