/*
 * Reads the JSON "pickups" array into a mutable ArrayList of PickupNumber named numbers.
 */
package com.fenletor.gopick.common.model

import com.google.gson.annotations.SerializedName

data class PickupNumberList(
    @SerializedName("pickups")
    val numbers: ArrayList<PickupNumber>
)
