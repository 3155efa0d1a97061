/*
 * Describes one pickup number record for a shop, with its state and timestamps, mapped by Gson
 * under JSON keys that differ from some property names.
 */
package com.fenletor.gopick.common.model

import com.google.gson.annotations.SerializedName

/**
 * Timestamps stay plain Strings; Kotlin declares every field non-null, yet Gson can still leave a
 * missing key null.
 */
data class PickupNumberState(
    @SerializedName("shopCode")
    val shopCode: String,
    @SerializedName("no")
    val number: String,
    @SerializedName("state")
    val state: String,
    @SerializedName("createdAt")
    val createDate: String,
    @SerializedName("calledAt")
    val calledDate: String,
    @SerializedName("dismissedAt")
    val dismissedDate: String
)
