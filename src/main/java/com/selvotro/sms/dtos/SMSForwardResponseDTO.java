package com.selvotro.sms.dtos;

/** The server's answer to an upload; callers read only its HTTP code. */
public class SMSForwardResponseDTO {
    public Boolean success;
}
