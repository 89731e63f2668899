/*
 * Callbacks for a raw OkHttp response: success, failure with status code and message, and byte
 * progress.
 */
package com.fenvovik.network.myhttp.response;

import okhttp3.Response;

public interface IResponseHandler {

    void onSuccess(Response response);

    void onFailure(int stateCode, String errorMsg);

    void onProgress(long total, long current);

}
