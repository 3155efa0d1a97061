/*
 * Maps a device's JSON keys to fields; only shop is nullable, so code that reads it must handle a
 * device without one.
 */
package com.fenletor.gopick.common.model

import com.google.gson.annotations.SerializedName

data class DeviceInfo (
    @SerializedName("deviceId")
    val deviceId: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("ipAddress")
    val ipAddress: String,
    @SerializedName("product")
    val product: String,
    @SerializedName("shop")
    val shop: Shop?
)
