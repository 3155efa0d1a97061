/*
 * Holds a prefix, start and end numbers and a digit count, mapped by Gson to same-named JSON keys.
 */
package com.fenletor.gopick.common.model

import com.google.gson.annotations.SerializedName

data class PickupNo(
    @SerializedName("prefix")
    val prefix: String,

    @SerializedName("endNo")
    val endNo: Int,

    @SerializedName("startNo")
    val startNo: Int,

    @SerializedName("digits")
    val digits: Int
)
