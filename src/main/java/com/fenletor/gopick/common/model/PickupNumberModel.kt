/*
 * Holds a single pickup number, which Gson maps to and from the JSON key "no" rather than
 * "number".
 */
package com.fenletor.gopick.common.model

import com.google.gson.annotations.SerializedName

data class PickupNumberModel(
    @SerializedName("no")
    val number: String
)
