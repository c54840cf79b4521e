package com.selvotro.sms.services;

import com.selvotro.sms.dtos.SMSDTO;
import com.selvotro.sms.dtos.SMSForwardResponseDTO;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

/** Uploads of statuses and received SMS, run synchronously by DirectUpload and the workers. */
public interface GatewayApiService {
    @POST("gateway/devices/{deviceId}/sms-status")
    Call<SMSForwardResponseDTO> updateSMSStatus(@Path("deviceId") String deviceId, @Header("x-api-key") String apiKey, @Body SMSDTO body);

    @POST("gateway/devices/{deviceId}/received-sms")
    Call<SMSForwardResponseDTO> sendReceivedSMS(@Path("deviceId") String deviceId, @Header("x-api-key") String apiKey, @Body SMSDTO body);
}
