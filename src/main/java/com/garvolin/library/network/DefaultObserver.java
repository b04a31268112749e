/*
 * Rx observer that turns each emitted result and each stream error into calls to protected hooks
 * for subclasses to override: onSuccess, or onFailed with a numeric code and message, and then
 * onCompleted. The default hooks only log through LogUtil, and onSuccess serializes the result to
 * JSON with Gson for the log.
 */
package com.garvolin.library.network;

import com.midetor.essley_zen.base.BaseResult;
import com.garvolin.library.util.LogUtil;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.text.ParseException;

import org.json.JSONException;

import retrofit2.HttpException;

public class DefaultObserver<T> implements Observer<T> {

    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onNext(T t) {
        // Only a result code of exactly 1000 counts as success; any other code goes to onFailed
        // with the result's own code and message.
        if (t != null && ((BaseResult) t).code == 1000) {
            onSuccess(t);
        } else {
            BaseResult baseResult = (BaseResult) t;
            onFailed(baseResult.code, baseResult.message);
        }
        // onCompleted follows every item and every error, while the Rx onComplete signal itself is
        // ignored.
        onCompleted();
    }

    @Override
    public void onError(Throwable e) {
        // Checked in order; an error matching none of these gets code 5 with the throwable's own
        // message.
        if (e instanceof HttpException) { //   HTTP错误
            onFailed(1, "HTTP异常");
        } else if (e instanceof ConnectException || e instanceof UnknownHostException) { //   连接错误
            onFailed(2, "连接错误");
        } else if (e instanceof InterruptedIOException) { //  连接超时
            onFailed(3, "连接超时");
        } else if (e instanceof JsonParseException || e instanceof JSONException || e instanceof ParseException) { //  解析错误
            onFailed(4, "解析错误");
        } else {
            onFailed(5, e.getMessage());
        }
        onCompleted();
    }

    @Override
    public void onComplete() {

    }

    /**
     * 返回成功
     */
    protected void onSuccess(T t) {
        LogUtil.d("OkHttpResult---", "onSuccess:" + new Gson().toJson(t));
    }

    /**
     * 返回失败
     */
    protected void onFailed(int code, String message) {
        LogUtil.d("OkHttpResult---", "onFailed:" + code + " - " + message);
    }

    /**
     * 请求完成
     */
    protected void onCompleted() {

    }
}
