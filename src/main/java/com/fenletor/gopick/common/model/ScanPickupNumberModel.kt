/*
 * Wraps one encoded string, which Gson maps to and from the JSON key "encodedString".
 */
package com.fenletor.gopick.common.model

import com.google.gson.annotations.SerializedName

data class ScanPickupNumberModel(
    @SerializedName("encodedString")
    val encodedString: String
)
