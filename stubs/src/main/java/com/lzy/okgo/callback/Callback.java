// Stand-in for OkGo's Callback (com.lzy.net:okgo, not served by any registry): turns the HTTP
// answer into T on a worker thread and gets the outcome on the main thread.
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Response;

public interface Callback<T> {

    /** Reads the answer's body; called on a worker thread. */
    T convertResponse(okhttp3.Response response) throws Throwable;

    void onSuccess(Response<T> response);

    void onError(Response<T> response);
}
