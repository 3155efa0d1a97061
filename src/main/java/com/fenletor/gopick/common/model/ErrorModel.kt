/*
 * Holds the text found under a JSON "error" key.
 */
package com.fenletor.gopick.common.model

import com.google.gson.annotations.SerializedName

data class ErrorModel(
    @SerializedName("error")
    val error: String
)
