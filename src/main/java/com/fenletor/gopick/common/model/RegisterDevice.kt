/*
 * Carries a device's id, name, IP address and product as Gson-mapped fields whose JSON keys match
 * the property names exactly.
 */
package com.fenletor.gopick.common.model

import com.google.gson.annotations.SerializedName

data class RegisterDevice(
    @SerializedName("deviceId")
    val deviceId: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("ipAddress")
    val ipAddress: String,
    @SerializedName("product")
    val product: String
)
