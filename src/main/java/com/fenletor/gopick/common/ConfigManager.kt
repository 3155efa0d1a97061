/*
 * Holds app-wide settings in a companion object: the external-storage folder for downloaded APKs,
 * a download mission that targets that folder, a default admin password, and access to the default
 * shared preferences.
 */
package com.fenletor.gopick.common

import android.content.SharedPreferences
import android.os.Environment
import android.preference.PreferenceManager

import zlc.season.rxdownload3.core.Mission

class ConfigManager {

    companion object {
        val apkFilePath = Environment.getExternalStorageDirectory().absolutePath + "/goPick/apk/"
        var apkMission = Mission("", "", apkFilePath, true)

        var DEF_ADMIN_PASSWORD = "5889"

        private lateinit var pref: SharedPreferences

        @JvmStatic
        fun getConfigPref(): SharedPreferences {
            // Fetches the preferences again on every call, so GoPickApplication.onCreate must have
            // set appContext before the first call, or the lateinit access throws.
            pref = PreferenceManager.getDefaultSharedPreferences(GoPickApplication.appContext)
            return pref
        }
    }
}
