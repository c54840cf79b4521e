/*
 * Builds and caches Retrofit services for the gateway API in static fields. Each is created on
 * first request and reused afterwards. Two variants exist: a plain one, and a direct one whose
 * calls are capped by a total timeout. Both tag every request with the app version header and
 * decode bodies with Gson.
 */
package com.selvotro.sms;

import com.selvotro.sms.services.GatewayApiService;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiManager {

    private static GatewayApiService apiService;

    private static GatewayApiService directApiService;

    private static final long DIRECT_CALL_TIMEOUT_SECONDS = 8L;

    private static final Object directLock = new Object();

    public static GatewayApiService getApiService() {
        if (apiService == null) {
            OkHttpClient client = createHttpClient();
            apiService = createApiService(client);
        }
        return apiService;
    }

    public static GatewayApiService getDirectApiService() {
        // The lock makes concurrent first callers build the direct service only once.
        synchronized (directLock) {
            if (directApiService == null) {
                OkHttpClient baseClient = createHttpClient();
                // newBuilder keeps the base client's header interceptor and adds an 8-second limit
                // over the whole call, covering connect, write and read.
                OkHttpClient directClient = baseClient.newBuilder()
                        .callTimeout(DIRECT_CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                        .build();
                directApiService = createApiService(directClient);
            }
            return directApiService;
        }
    }

    static OkHttpClient createHttpClient() {
        return new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request request = chain.request();
                        // header() replaces any existing x-sdk-client value. For example,
                        // VERSION_NAME 2.10.0 yields "textbee-android/2.10.0".
                        Request newRequest = request.newBuilder()
                                .header("x-sdk-client", "textbee-android/" + BuildConfig.VERSION_NAME)
                                .build();
                        return chain.proceed(newRequest);
                    }
                })
                .build();
    }

    private static GatewayApiService createApiService(OkHttpClient client) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BuildConfig.API_BASE_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        return retrofit.create(GatewayApiService.class);
    }
}
