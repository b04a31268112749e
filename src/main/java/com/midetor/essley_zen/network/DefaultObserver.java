/*
 * Turns each RxJava network result into an onSuccess or onFailed call followed by onCompleted, and
 * subclasses override these three hooks. A result counts as success only when it is non-null and
 * its BaseResult code is 1000. Any other code goes to onFailed with the server's message. Thrown
 * errors are mapped by exception type to local codes 1 to 5 with a short Chinese message.
 */
package com.midetor.essley_zen.network;

import com.garvolin.library.util.LogUtil;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.midetor.essley_zen.base.BaseResult;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.text.ParseException;

import org.json.JSONException;

import retrofit2.HttpException;

/**
 * 默认网络请求类
 *
 */
public class DefaultObserver<T> implements Observer<T> {

    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onNext(T t) {
        // The cast means T must be a BaseResult type. Only code 1000 is treated as success.
        if (t != null && ((BaseResult) t).code == 1000) onSuccess(t);
        else
            onFailed(((BaseResult) t).code, ((BaseResult) t).message);
        // onCompleted runs after either branch, so it is the place for shared cleanup, while
        // RxJava's own onComplete is left empty.
        onCompleted();
    }

    @Override
    public void onError(Throwable throwable) {
        if (throwable instanceof HttpException) {
            onFailed(1, "HTTP异常");
        } else if (throwable instanceof ConnectException
                || throwable instanceof UnknownHostException) {
            onFailed(2, "连接错误");
        } else if (throwable instanceof InterruptedIOException) {
            // SocketTimeoutException extends InterruptedIOException, so connect and read timeouts
            // are reported here as code 3.
            onFailed(3, "连接超时");
        } else if (throwable instanceof JsonParseException
                || throwable instanceof JSONException
                || throwable instanceof ParseException) {
            onFailed(4, "解析错误");
        } else {
            // Any other throwable passes its own message, which may be null.
            onFailed(5, throwable.getMessage());
        }
        onCompleted();
    }

    @Override
    public void onComplete() {

    }

    /**
     * 访问网络成功拿到数据
     *
     * @param t
     */
    protected void onSuccess(T t) {
        LogUtil.d("OkHttpResult---","onSuccess:"+(new Gson()).toJson(t));
    }

    /**
     * 访问网络失败/解析错误
     *
     * @param e
     * @param msg
     */
    protected void onFailed(int e, String msg) {
        LogUtil.d("OkHttpResult---","onFailed:"+e+" - "+msg );
    }


    /**
     * 不管什么状态都会走这个方法
     */
    protected void onCompleted() {
    }

}
