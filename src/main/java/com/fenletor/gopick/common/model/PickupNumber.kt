/*
 * Maps the JSON keys "no" and "fullNo" to number and fullNumber; the time stays a string.
 */
package com.fenletor.gopick.common.model

import com.google.gson.annotations.SerializedName

data class PickupNumber (
    @SerializedName("no")
    val number: String,
    @SerializedName("fullNo")
    val fullNumber: String,
    @SerializedName("time")
    val time: String
)
