/*
 * Holds an APK file's JSON-mapped name, size and MIME type; the size stays as text.
 */
package com.fenletor.gopick.common.model

import com.google.gson.annotations.SerializedName

data class ApkFile (
    @SerializedName("filename")
    val filename: String,
    @SerializedName("size")
    val size: String,
    @SerializedName("mimetype")
    val mimetype: String
)
