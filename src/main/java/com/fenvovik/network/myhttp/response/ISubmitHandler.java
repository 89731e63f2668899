/*
 * Callbacks for a submit request: a parsed message or a typed result, failure, network error, or
 * the other-login case.
 */
package com.fenvovik.network.myhttp.response;

import com.fenvovik.network.myhttp.ResultMessage;

public interface ISubmitHandler<T> {

    void onSuccess(ResultMessage resultMessage);

    void onSuccessObject(T t);

    void onFailure(int stateCode, String errorMsg);

    void onNetError();

    void onOtherLogin();
}
