package com.selvotro.sms.dtos;

/** The SIM a message was received or sent on; unknown fields stay null. */
public class SimUsedDTO {
    public Integer subscriptionId;
    public Integer slotIndex;
    public String carrierName;
    public String displayName;
    public String countryIso;
    public String mcc;
    public String mnc;
}
