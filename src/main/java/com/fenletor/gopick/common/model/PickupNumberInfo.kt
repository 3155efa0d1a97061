/*
 * Wraps the PickupNumberState found under the JSON key "pickup" and exposes it as info.
 */
package com.fenletor.gopick.common.model

import com.google.gson.annotations.SerializedName

data class PickupNumberInfo (
    @SerializedName("pickup")
    val info: PickupNumberState
)
