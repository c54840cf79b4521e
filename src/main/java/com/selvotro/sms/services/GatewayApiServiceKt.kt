package com.selvotro.sms.services

import com.google.gson.JsonObject
import com.selvotro.sms.dtos.DeviceDTO
import com.selvotro.sms.dtos.SubscriptionDTO
import com.selvotro.sms.dtos.UpdateDeviceInputDTO
import com.selvotro.sms.helpers.RegistrationChecks
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path

/** The calls the view models make, as suspend functions. */
interface GatewayApiServiceKt {
    @POST("gateway/devices")
    suspend fun registerDevice(
        @Header("x-api-key") apiKey: String,
        @Body body: RegistrationChecks.DeviceRequest,
    ): Response<DeviceDTO>

    @PATCH("gateway/devices/{deviceId}")
    suspend fun updateDevice(
        @Path("deviceId") deviceId: String,
        @Header("x-api-key") apiKey: String,
        @Body body: UpdateDeviceInputDTO,
    ): Response<DeviceDTO>

    @GET("gateway/devices/{deviceId}/config")
    suspend fun getDeviceConfig(
        @Path("deviceId") deviceId: String,
        @Header("x-api-key") apiKey: String,
    ): Response<JsonObject>

    @GET("billing/current-subscription")
    suspend fun getCurrentSubscription(@Header("x-api-key") apiKey: String): Response<SubscriptionDTO>
}
