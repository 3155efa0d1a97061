/*
 * Carries a single "state" string, mapped to and from JSON through Gson's key name.
 */
package com.fenletor.gopick.common.model

import com.google.gson.annotations.SerializedName

data class ChangePickupNumberModel (
    @SerializedName("state")
    val state: String
)
