/*
 * Maps a version record's JSON and nests its APK details as an ApkFile under "file", next to a
 * separate filePath string; the code is also a string.
 */
package com.fenletor.gopick.common.model

import com.google.gson.annotations.SerializedName

data class AppVersionInfo(
    @SerializedName("code")
    val code: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("activeAt")
    val activeAt: String,
    @SerializedName("product")
    val product: String,
    @SerializedName("file")
    val file: ApkFile,
    @SerializedName("filePath")
    val filePath: String
)
