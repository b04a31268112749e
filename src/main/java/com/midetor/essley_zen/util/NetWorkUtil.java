/*
 * Exposes two backend calls, fetching the latest OTA version and posting feedback, through a
 * Retrofit interface built from HttpUtil when the class loads. Each call gets an Observable from
 * that service and passes it to setSubscribe. setSubscribe runs the request on the IO scheduler
 * and delivers results to the DefaultObserver on the Android main thread. The LifecycleTransformer
 * is composed in first so the subscription follows the caller's lifecycle.
 */
package com.midetor.essley_zen.util;

import com.midetor.essley_zen.base.BaseResult;
import com.midetor.essley_zen.network.DefaultObserver;
import com.midetor.essley_zen.network.HttpUtil;
import com.midetor.essley_zen.network.bean.Feedback;
import com.midetor.essley_zen.network.bean.OtaVersion;
import com.trello.rxlifecycle2.LifecycleTransformer;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

public class NetWorkUtil {
    /**
     * Created once at class load and shared by every call.
     */
    private static ApiService service = HttpUtil.getInstance().createService(ApiService.class);

    public static void getZenOtaLast(DefaultObserver<BaseResult<OtaVersion>> defaultObserver, LifecycleTransformer
        transformer){
        Observable<BaseResult<OtaVersion>> observable = service.getZenOtaLast();
        setSubscribe(observable, defaultObserver, transformer);
    }

    public static void feedback(Feedback feedback, DefaultObserver<BaseResult<String>> defaultObserver, LifecycleTransformer
            transformer){
        Observable<BaseResult<String>> observable = service.feedback(feedback);
        setSubscribe(observable, defaultObserver, transformer);
    }
    private static <T> void setSubscribe(Observable<T> observable, DefaultObserver<T> defaultObserver){
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(defaultObserver);
    }
    private static <T> void setSubscribe(Observable<T> observable, DefaultObserver<T> defaultObserver, LifecycleTransformer transformer){
        // subscribeOn applies to the request wherever it sits in the chain. observeOn makes
        // everything after it, including the observer callbacks, run on the main thread.
        observable.compose(transformer)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(defaultObserver);
    }

    /**
     * The paths are relative and Retrofit resolves them against the base URL of the client that
     * created the service.
     */
    private interface ApiService{
        @GET("kuais/lutrack/zen/kZenOta/getZenOtaLast")
        Observable<BaseResult<OtaVersion>> getZenOtaLast();

        @POST("kuais/lutrack/zen/kZenFeedback/addFeedBack")
        Observable<BaseResult<String>> feedback(@Body Feedback body);
    }

}
