package com.selvotro.sms.dtos;

/** A received SMS or a status report, as sent to the gateway server. */
public class SMSDTO {
    public String smsId;
    public String status;
    public String sender;
    public String message;
    public Long receivedAtInMillis;
    public Integer reportAttempt;
    public Boolean perPartUpload;
    public SimUsedDTO simUsed;
}
