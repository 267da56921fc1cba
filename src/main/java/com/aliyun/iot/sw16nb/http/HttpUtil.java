/*
 * Static wrappers that send OkGo GET and JSON POST requests and hand the raw String response to
 * the given StringCallback. Every request is tagged with the DemoApplication instance, so all of
 * them can be cancelled together through that one tag.
 */
package com.aliyun.iot.sw16nb.http;

import com.aliyun.iot.ilop.demo.DemoApplication;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class HttpUtil {

    public static void get(String url, StringCallback stringCallback) {
        OkGo.<String>get(url)     // 请求方式和请求url
                .tag(DemoApplication.getInstance())  // 请求的 tag, 主要用于取消对应的请求
                .execute(stringCallback);
    }


    /**
     * params are added before execute; for a GET they are carried in the URL.
     */
    public static void get(String url, HttpParams params, StringCallback stringCallback) {
        OkGo.<String>get(url)     // 请求方式和请求url
                .tag(DemoApplication.getInstance())  // 请求的 tag, 主要用于取消对应的请求
                .params(params)
                .execute(stringCallback);
    }

    public static void post(String url, HttpParams params,String jsonStr, StringCallback stringCallback) {


        // jsonStr becomes the request body, with a UTF-8 JSON media type.
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody requestBody = RequestBody.create(JSON, jsonStr);
        OkGo.<String>post(url)     // 请求方式和请求url
                .tag(DemoApplication.getInstance())  // 请求的 tag, 主要用于取消对应的请求
                .params(params)
                .isSpliceUrl(true)  // 有请求体时参数拼在url上
                .upRequestBody(requestBody)
                .execute(stringCallback);
    }


}
