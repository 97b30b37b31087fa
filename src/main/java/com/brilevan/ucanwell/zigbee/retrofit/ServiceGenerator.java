/*
 * Creates Retrofit service proxies that share one OkHttp client setup. That setup has an
 * application interceptor, which buffers each response body and logs its length, and a Stetho
 * network interceptor. Two static Retrofit builders differ only in base URL: Constants.URL_BASE
 * for the main API and GATEWAY_VERSION_BASE for the version file. Both use the RxJava call adapter
 * and the Moshi converter.
 */
package com.brilevan.ucanwell.zigbee.retrofit;

import android.util.Log;

import com.brilevan.ucanwell.common.Constants;
import com.facebook.stetho.okhttp3.StethoInterceptor;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.moshi.MoshiConverterFactory;

public class ServiceGenerator {

    private static final String TAG = "ServiceGenerator";
    public static final String BASE_URL = Constants.URL_BASE;

    private static Retrofit.Builder retrofitBuilder =
            new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .addConverterFactory(MoshiConverterFactory.create());

    /**
     * The host of the gateway version file, separate from Constants.URL_BASE. A setting (system
     * property ucanwell.gateway_version_base) points it at this machine; it must end in "/".
     */
    public static String GATEWAY_VERSION_BASE =
            System.getProperty("ucanwell.gateway_version_base", "http://127.0.0.1:8765/");

    /**
     * The base URL is read once, when the class loads, so assigning GATEWAY_VERSION_BASE later
     * does not move this builder.
     */
    private static Retrofit.Builder gatewayBuilder =
            new Retrofit.Builder()
                    .baseUrl(GATEWAY_VERSION_BASE)
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .addConverterFactory(MoshiConverterFactory.create());

    private static OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();

    private static Interceptor loggingInterceptor = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();

            Response response = chain.proceed(request);

            ResponseBody responseBody = response.body();
            BufferedSource source = responseBody.source();
            // Pulls the whole body into the source's buffer; the clone below reads a copy, so the
            // converter still gets the full, unconsumed body.
            source.request(Long.MAX_VALUE);
            Buffer buffer = source.buffer();

            Charset charset = Charset.forName("UTF-8");

            MediaType contentType = responseBody.contentType();
            if (contentType != null) {
                // Stays UTF-8 when the Content-Type has no charset parameter.
                charset = contentType.charset(charset);
            }

            // The logged length counts decoded chars, not bytes.
            String bodyString = buffer.clone().readString(charset);
            // Only the size is logged; bodies may carry gateway credentials
            Log.d(TAG, "intercept: body length:" + bodyString.length());

            return response;
        }
    };

    static {
        // Runs once at class load, after the fields above are set, so these interceptors apply to
        // every client built from this builder.
        okHttpClientBuilder.addInterceptor(loggingInterceptor)
                .addNetworkInterceptor(new StethoInterceptor());
    }

    public static <T> T createService(Class<T> serviceClass) {
        // Each call builds a new OkHttpClient from the shared builder and stores it on the shared
        // Retrofit builder before building the proxy.
        retrofitBuilder.client(okHttpClientBuilder.build());
        Retrofit retrofit = retrofitBuilder.build();
        return retrofit.create(serviceClass);
    }

    public static <T>T createVersionService(Class<T> serviceClass){
        // The same client setup as createService, but paths resolve against the gateway builder's
        // version host.
        gatewayBuilder.client(okHttpClientBuilder.build());
        Retrofit retrofit = gatewayBuilder.build();
        return retrofit.create(serviceClass);
    }
}
