/*
 * Builds one Retrofit lazily behind a synchronized getInstance and hands out service
 * implementations from it, so every API shares one OkHttp client with 10-second connect and read
 * timeouts. Gson turns response bodies into bean objects, and the RxJava 2 adapter lets service
 * methods return Rx types.
 */
package com.midetor.essley_zen.network;

import com.garvolin.library.network.HttpConstants;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * One Retrofit on HttpConstants.BASE_URL, with Gson and RxJava 2, for every API service.
 */
public class HttpUtil {

    private static HttpUtil instance;
    private final Retrofit retrofit;

    private HttpUtil() {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
        retrofit = new Retrofit.Builder()
                .baseUrl(HttpConstants.BASE_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    public static synchronized HttpUtil getInstance() {
        if (instance == null) {
            instance = new HttpUtil();
        }
        return instance;
    }

    /**
     * Each call creates a new implementation of the interface; its methods send requests through
     * the shared client.
     */
    public <T> T createService(Class<T> type) {
        return retrofit.create(type);
    }
}
