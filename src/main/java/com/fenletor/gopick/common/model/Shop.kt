/*
 * Identifies a shop by code and name, which Gson maps to JSON keys of the same names.
 */
package com.fenletor.gopick.common.model

import com.google.gson.annotations.SerializedName

data class Shop(
    @SerializedName("code")
    val code: String,
    @SerializedName("name")
    val name: String
)
