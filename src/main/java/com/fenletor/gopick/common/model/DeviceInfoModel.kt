/*
 * Pairs a DeviceInfo and an AppVersionInfo read from one JSON object.
 */
package com.fenletor.gopick.common.model

import com.google.gson.annotations.SerializedName

data class DeviceInfoModel(
    @SerializedName("device")
    val device: DeviceInfo,
    @SerializedName("appVersion")
    val appVersion: AppVersionInfo
)
