package com.selvotro.sms

import com.selvotro.sms.services.GatewayApiServiceKt
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Single shared [GatewayApiServiceKt] instance for the whole app, built once on first use with the
 * client from [ApiManager.createHttpClient].
 */
object ApiManagerKt {

    @Volatile
    private var instance: GatewayApiServiceKt? = null

    val apiService: GatewayApiServiceKt
        get() {
            return instance ?: synchronized(this) {
                instance ?: Retrofit.Builder()
                    .baseUrl(BuildConfig.API_BASE_URL)
                    .client(ApiManager.createHttpClient())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(GatewayApiServiceKt::class.java)
                    .also { instance = it }
            }
        }
}
