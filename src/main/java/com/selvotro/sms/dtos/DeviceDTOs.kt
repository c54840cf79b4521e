package com.selvotro.sms.dtos

/** The device as the server answers it. */
data class DeviceDTO(val id: String, val enabled: Boolean)

/** Body of a device update. */
data class UpdateDeviceInputDTO(val enabled: Boolean)

/** The account's current plan. */
data class SubscriptionDTO(val planName: String, val free: Boolean)
