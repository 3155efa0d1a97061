/*
 * Pairs a number with a state; unlike the other models here it carries no @SerializedName
 * annotations.
 */
package com.fenletor.gopick.common.model

data class ReturnBackNumberModel(
    val number: String,
    val state: String
)
